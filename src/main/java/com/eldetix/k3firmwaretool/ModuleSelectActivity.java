/*
 * Lists the robot's modules from the module_names resource. On a tap it stores the CAN ID at the
 * same position of module_can_ids in the static selectDevCANID, then opens DetailsActivity with
 * the firmware extra passed through.
 */
package com.eldetix.k3firmwaretool;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/***
 * 模块选择界面
 * 列出机器人的各个模块，选中的模块的CAN ID供DetailsActivity发送给MCU
 */
public class ModuleSelectActivity extends AppCompatActivity {

    public static byte selectDevCANID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module_select);

        // The two resource arrays are matched by position, so they must keep the same length and
        // order.
        final int[] canIds = getResources().getIntArray(R.array.module_can_ids);
        ListView moduleList = findViewById(R.id.list_module);
        moduleList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.module_names)));
        moduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast keeps only the low 8 bits, so an ID of 3 stays 3 but 256 would become
                // 0.
                selectDevCANID = (byte) canIds[position];
                Intent intent = new Intent(ModuleSelectActivity.this, DetailsActivity.class);
                intent.putExtra("firmware_data", getIntent().getSerializableExtra("firmware_data"));
                startActivity(intent);
            }
        });
    }
}
