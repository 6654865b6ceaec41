/*
 * Shows the firmware list fetched from the server and lets the user pick the connection type and a
 * firmware. onCreate wires the radio group to the static usedDevice, binds an empty adapter and
 * then calls loadFirmwareList. That method's OkHttp callback runs off the main thread and hands
 * the parsed items back through runOnUiThread. Tapping a row passes that Firmware on to
 * ModuleSelectActivity. usedDevice and FirmwareDir are static and non-final, so other screens and
 * the tests read or replace them.
 */
package com.eldetix.k3firmwaretool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.eldetix.download.entity.Firmware;
import com.eldetix.download.entity.FirmwareAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/***
 * 主界面
 * 选择使用的设备（串口 or CH340），从服务器获取固件列表，点击固件进入模块选择
 */
public class MainActivity extends AppCompatActivity {

    /***1: 串口，2: CH340***/
    public static int usedDevice = 2;
    /***服务器上的固件目录，其下有固件列表firmware.json和各个固件***/
    public static String FirmwareDir = "http://localhost:8000/firmware";

    private FirmwareAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RadioGroup deviceGroup = findViewById(R.id.group_device);
        // Any value other than 1 checks the USB radio, so the group always shows one of the two
        // choices.
        deviceGroup.check(usedDevice == 1 ? R.id.radio_usart : R.id.radio_usb);
        deviceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every checked id other than the serial radio maps to 2.
                usedDevice = checkedId == R.id.radio_usart ? 1 : 2;
            }
        });

        mAdapter = new FirmwareAdapter(this, R.layout.firmware_item, new ArrayList<Firmware>());
        ListView firmwareList = findViewById(R.id.list_firmware);
        firmwareList.setAdapter(mAdapter);
        firmwareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, ModuleSelectActivity.class);
                // The row's Firmware is Serializable, so it goes into the Intent whole;
                // ModuleSelectActivity forwards this same extra unchanged.
                intent.putExtra("firmware_data", mAdapter.getItem(position));
                startActivity(intent);
            }
        });

        loadFirmwareList();
    }

    /***
     * 从服务器获取固件列表：name, date, version, detail
     */
    private void loadFirmwareList() {
        Request request = new Request.Builder()
                .url(FirmwareDir + "/firmware.json")
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showLoadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx reply becomes an IOException so that it takes the same toast path
                    // as a network failure.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The whole array is parsed before anything is shown. An entry missing one of
                    // the four keys throws JSONException, so the list stays empty and a toast
                    // appears. An empty array adds nothing and shows no toast.
                    JSONArray array = new JSONArray(response.body().string());
                    final List<Firmware> firmwares = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        firmwares.add(new Firmware(item.getString("name"), item.getString("date"),
                                item.getString("version"), item.getString("detail")));
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter may only be changed on the main thread, hence the hop
                            // from OkHttp's callback thread.
                            mAdapter.addAll(firmwares);
                        }
                    });
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    showLoadFailed();
                } finally {
                    // Runs after success and after every caught failure, releasing the response.
                    response.close();
                }
            }
        });
    }

    private void showLoadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, "Failed to load the firmware list", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
