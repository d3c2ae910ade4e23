/*
 * Gives the course menu a test version: loadContent supplies the test colour scheme and course
 * key, and tapping a unit opens either its saved results or the test itself. A unit's results come
 * from the preferences file named after TestVideoScreen, keyed by unit id, and are handed to
 * StatsScreen as a JSON string. onCreate sets the layout, runs the inherited initialize, and
 * disables the dropdown's Test entry.
 */
package com.WELRIVIO.general.en;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

public class TestMenuScreen extends CourseMenuScreen {
    @Override
    protected void loadContent() {
        // Fills the colour fields inherited from CourseMenuScreen with the test palette.
        headerColor = resources.getColor(R.color.test_background_header);
        moduleBackgroundColor = resources.getColor(R.color.test_background_module);
        unitBackgroundColor = resources.getColor(R.color.test_background_unit);
        unitTextColor = resources.getColor(R.color.normal_text);
        disabledTextColor = resources.getColor(R.color.disabled_text);
        visitedTextColor = resources.getColor(R.color.test_finished_text);
        levelColors = resources.getIntArray(R.array.background_level);

        courseKey = resources.getString(R.string.tooltip_test_title);        
    }
    
    @Override
    public void onClick(View v) {
        TextView unitView = ((TextView)v.findViewById(R.id.UnitTitle));
        if (unitView != null) {
            Intent unitIntent = null;
            String unitId = (String)unitView.getTag();
            // The tag holds the unit id, which is also the key for achievements.
            // Completed units open StatsScreen; all others open the test video.
            if ((unitId != null) && isUnitCompleted(unitId)) {
                SharedPreferences prefs = getSharedPreferences(TestVideoScreen.class.getSimpleName(), Context.MODE_PRIVATE);
                // A unit with no stored entry gets an empty JSON object, which StatsScreen parses
                // as zero attempts.
                String unitAchievement = prefs.getString(unitId, (new JSONObject()).toString());
                unitIntent = new Intent(this, StatsScreen.class);
                unitIntent.putExtra("achievement", unitAchievement);
            } else {
                // Go to the test video screen
                unitIntent = new Intent(this, TestVideoScreen.class);
            }
            // Both branches hand the chosen intent to openUnit along with the tapped title view.
            openUnit(unitView, unitIntent);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_menu);
        initialize();
        View testButton = findViewById(R.id.DropdownTest);
        // The dropdown's Test entry is disabled and shown at half opacity.
        testButton.setEnabled(false);
        testButton.setAlpha(0.5F);

        createTooltip(this, findViewById(R.id.MenuButton), getString(R.string.tooltip_test_course_menu_button));
        createTooltip(this, findViewById(R.id.InfoButton), getString(R.string.tooltip_info_button));
    }
}
