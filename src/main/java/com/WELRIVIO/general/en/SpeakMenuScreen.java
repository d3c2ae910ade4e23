/*
 * Course menu for the speak course. loadContent fills the base class's theme fields with speak
 * colors, the level color array and a course key taken from the speak tooltip title string. A tap
 * on a unit row opens SpeakVideoScreen through the base openUnit. onCreate inflates the layout,
 * runs the base initialize, and dims this course's own dropdown entry so it cannot be chosen
 * again.
 */
package com.WELRIVIO.general.en;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class SpeakMenuScreen extends CourseMenuScreen
{
    @Override
    protected void loadContent()
    {
        headerColor = resources.getColor(R.color.speak_background_header);
        moduleBackgroundColor = resources.getColor(R.color.speak_background_module);
        unitBackgroundColor = resources.getColor(R.color.speak_background_unit);
        unitTextColor = resources.getColor(R.color.normal_text);
        disabledTextColor = resources.getColor(R.color.disabled_text);
        visitedTextColor = resources.getColor(R.color.speak_finished_text);
        levelColors = resources.getIntArray(R.array.background_level);
        courseKey = resources.getString(R.string.tooltip_speak_title);
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = new Intent(this, SpeakVideoScreen.class);
        // CLEAR_TOP reuses an existing SpeakVideoScreen in the task and drops the activities above
        // it, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Only clicked views that contain a UnitTitle child open a unit; other clicks do nothing.
        TextView unitView = (TextView)view.findViewById(R.id.UnitTitle);
        if (unitView != null)
            openUnit(unitView, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speak_menu);
        // Called after setContentView so the base setup can find the layout's views.
        initialize();

        // Half alpha together with setEnabled(false) shows the current course as unavailable in
        // its own dropdown.
        View speakButton = findViewById(R.id.DropdownSpeak);
        speakButton.setEnabled(false);
        speakButton.setAlpha(0.5f);

        createTooltip(this, findViewById(R.id.MenuButton), getString(R.string.tooltip_speak_course_menu_button));
        createTooltip(this, findViewById(R.id.InfoButton), getString(R.string.tooltip_info_button));
    }
}
