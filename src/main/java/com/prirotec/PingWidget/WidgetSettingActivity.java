/*
 * Loads one widget's stored URL and period into a text field and a spinner. On OK, it writes both
 * back through MemoryProvider, starts UpdateWidgetService with a configure action for that widget,
 * and returns RESULT_OK carrying the widget id. Cancel closes the screen without storing anything.
 */
package com.prirotec.PingWidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Edits one widget's URL and period; opened from the widget's setting view and by the host when
 * the widget is added.
 */
public class WidgetSettingActivity extends Activity {
    private int widgetId;
    private EditText url;
    private Spinner repeatTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        // When the intent carries no id, INVALID_APPWIDGET_ID is used as the key for every read
        // and write below.
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        url = findViewById(R.id.url);
        url.setText(MemoryProvider.getUrl(this, widgetId));

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.repeat_time, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatTime = findViewById(R.id.repeatTime);
        repeatTime.setAdapter(adapter);
        // Spinner entries are strings, so the stored period is converted with String.valueOf to
        // find its entry; for example, 15 selects the entry "15".
        repeatTime.setSelection(adapter.getPosition(String.valueOf(MemoryProvider.getPeriod(this, widgetId))));

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are stored before the service is started, so the rebuild it triggers
                // reads the new URL and period.
                MemoryProvider.setUrl(WidgetSettingActivity.this, widgetId, url.getText().toString());
                // The selected entry is parsed back to an int, so every repeat_time entry must be
                // a plain number.
                MemoryProvider.setPeriod(WidgetSettingActivity.this, widgetId,
                        Integer.parseInt(repeatTime.getSelectedItem().toString()));

                // The service drops the widget's holder and rebuilds it with the new settings.
                Intent updateIntent = new Intent(getApplicationContext(), UpdateWidgetService.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                startService(updateIntent);

                Intent result = new Intent();
                // The widget id in the result is what an app widget host expects back from a
                // configuration activity before it keeps the widget.
                result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so the caller receives RESULT_CANCELED and the stored settings
                // stay unchanged.
                finish();
            }
        });
    }
}
