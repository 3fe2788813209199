/*
 * Lists every city that CityLoader loads, as "province city", and returns the tapped one to the
 * caller. init fills the list through CityLoader.loadCities before getCities is read. The display
 * names are built in the same order as cities, so a list position indexes straight into cities.
 * Leaving with the back key finishes without setResult, so the caller sees RESULT_CANCELED and no
 * extras.
 */
package com.ct.xb.citychoice;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.webpage.CityLoader;
import com.ct.xiaobai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a city: returns the extras city_name and city_code.
 */
public class CityChoiceActivity extends AppActivity {
    private List<City> cities;

    @Override
    public void init() {
        setContentView(R.layout.activity_citychoice);
        CityLoader cityLoader = new CityLoader();
        cityLoader.loadCities(this);
        cities = cityLoader.getCities();

        List<String> names = new ArrayList<String>();
        for (City city : cities) {
            names.add(city.getProvinceName() + " " + city.getCityName());
        }
        ListView listView = findView(R.id.citychoice_list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                City city = cities.get(position);
                Intent data = new Intent();
                data.putExtra("city_name", city.getCityName());
                data.putExtra("city_code", city.getCityCode());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
