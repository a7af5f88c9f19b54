/*
 * Builds the category list from the same CSV data the item screens use. It parses the free data
 * always and the extra data only with PRO, collects each distinct Category in first-seen order and
 * shows them in a list. Tapping a row starts ItemViewActivity with the chosen name as the
 * "Category" extra.
 */
package com.obmera.itemswipe;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Lists each category of the data once, in data order; a tap shows that category's records.
 */
public class CategoriesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        CSVParser csvParser = new CSVParser();
        csvParser.parse(getResources().openRawResource(R.raw.data));
        // The extra records are appended after the free ones, so their new categories land at the
        // end of the list.
        if (Monetization.isPro(this))
            csvParser.parse(getResources().openRawResource(R.raw.extra));

        // A LinkedHashSet drops repeats but keeps first-seen order: the test data gives Comedy,
        // Sci/Fi, Horror.
        LinkedHashSet<String> categories = new LinkedHashSet<>();
        for (int i = 0; i < csvParser.getSize(); i++)
            categories.add(csvParser.getRecord(i).get("Category"));
        // The list is copied out and made final so the click listener can map a row position back
        // to its category name.
        final ArrayList<String> categoryList = new ArrayList<>(categories);

        ListView listView = findViewById(R.id.categories_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, categoryList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CategoriesActivity.this, ItemViewActivity.class);
                // The receiving screen filters the records by this exact value, so the name must
                // match the Category cell as parsed.
                intent.putExtra("Category", categoryList.get(position));
                startActivity(intent);
            }
        });
    }
}
