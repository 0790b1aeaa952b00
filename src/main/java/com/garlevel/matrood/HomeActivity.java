package com.garlevel.matrood;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start and the parent of its screens: lists the screens and the store link named by
 * the home_entry arrays, and opens the one tapped.
 */
public class HomeActivity extends Activity implements AdapterView.OnItemClickListener {

    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        // This array must line up with the titles array, index for index.
        classNames = getResources().getStringArray(R.array.home_entry_classes);
        ListView list = findViewById(R.id.home_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_entry_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The store entry is run as an object of its own instead of being started as an activity.
        if (Market288953.class.getName().equals(classNames[position])) {
            new Market288953().runIntent(this);
        } else {
            // The name must be the full class name of an activity of this app.
            startActivity(new Intent().setClassName(this, classNames[position]));
        }
    }
}
