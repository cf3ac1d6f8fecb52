/*
 * Shows one or two wheel pickers filled from a form item's "titles"/"values" lists and optional
 * "titles2"/"values2" lists, and stores the chosen values when Select is pressed. The constructor
 * only keeps its arguments; onCreate reads the lists, builds and styles the wheels, and wires the
 * Select button. Titles are what each wheel shows, and the value at the same index is what gets
 * saved. Saving writes through UtilitiesClass.putDataToGID under the item's "gid" with "key" and
 * "key2", marks the item "saved", refreshes the form adapter and closes the dialog.
 */
package com.minevel.Utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.minevel.Dolphin.R;
import com.minevel.GenericViews.FormViewCustomAdapter;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;

import java.util.ArrayList;
import java.util.HashMap;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PickerDialog extends Dialog{
    FormViewCustomAdapter formAdapter;
    HashMap<String, Object> listItem;
    Display display;
    Context context;
    WheelView first;
    WheelView second;
    LinearLayout mainLayout;
    ArrayList<String> titles;
    ArrayList<String> values;
    ArrayList<String> titles2;
    ArrayList<String> values2;
    /**
     * Initial wheel indices; -1 leaves the wheel on its default item.
     */
    int dvpos;
    int dv2pos;

    public PickerDialog(Context context,FormViewCustomAdapter fVAdapter,Display dis,HashMap<String, Object> newlistItem,
            int dvpos,
            int dv2pos){
        super(context,R.style.AudioManager);
        this.context = context;
        this.formAdapter = fVAdapter;
        this.display = dis;
        this.listItem = newlistItem;
        this.dvpos =dvpos;
        this.dv2pos = dv2pos;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pickerdialog);

        UtilitiesClass.statusBar(this, GlobalSettings.statusBar);

        first = (WheelView) findViewById(R.id.first);
        second = (WheelView) findViewById(R.id.second);

        titles = GenericViewController.getVarArrayString(this.listItem,
                this.listItem, "titles", null);
        values = GenericViewController.getVarArrayString(this.listItem,
                this.listItem, "values", null);

        titles2 = GenericViewController.getVarArrayString(this.listItem,
                this.listItem, "titles2", null);
        values2 = GenericViewController.getVarArrayString(this.listItem,
                this.listItem, "values2", null);

        // Unlike the second pair of lists, titles has no null check, so the item must provide a
        // "titles" list.
        ArrayWheelAdapter<String> adapter =
                new ArrayWheelAdapter<String>(this.context, titles.toArray(new String[titles.size()]));
        adapter.setTextSize(18);
        first.setViewAdapter(adapter);
        if (dvpos != -1)
            first.setCurrentItem(dvpos);


        // The second wheel is shown only when both second lists exist; otherwise GONE removes it
        // from the layout.
        if (values2 != null && titles2 != null) {
            ArrayWheelAdapter<String> adapter2 =
                    new ArrayWheelAdapter<String>(this.context, titles2.toArray(new String[titles2.size()]));
            adapter2.setTextSize(18);
            second.setViewAdapter(adapter2);
            if (dv2pos != -1)
                second.setCurrentItem(dv2pos);
        }
        else
            second.setVisibility(View.GONE);

        RelativeLayout pickerLayout = (RelativeLayout) findViewById(R.id.PickerLayout);

        ShapeDrawable primaryBackground = new ShapeDrawable(new RectShape());
        // An alpha of 230 out of 255 leaves the panel slightly transparent over what lies behind
        // it.
        primaryBackground.setAlpha(230);
        primaryBackground.getPaint().setColor(GlobalSettings.mpc);

        pickerLayout.setBackgroundDrawable(primaryBackground);

        final Button select = (Button) findViewById(R.id.selectButton);

        // The button gradient runs from the parsed colour at the top to a darker shade of it at
        // the bottom.
        int colorLess = UtilitiesClass.getColorFromString("444444");
        int colorMore = UtilitiesClass.darkerColor(colorLess);
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {colorLess,colorMore});
        // The eight radii are an x and a y radius for each of the four corners, all 5 px.
        d.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
        d.setStroke(2, 0xFF000000);

        select.setBackgroundDrawable(d);

        mainLayout = (LinearLayout)findViewById(R.id.MainLayout);

        GradientDrawable mLD = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xFF777777,0xFF000000,0xFF000000});
        mLD.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
        mLD.setStroke(2, 0xFF000000);
        mainLayout.setPadding(0, 0, 0, 10);
        mainLayout.setBackgroundDrawable(mLD);

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // values is indexed by the first wheel's position, so it must follow the same
                // order as titles and have at least as many entries. "default" is used when the
                // item lacks "gid" or "key".
                UtilitiesClass.putDataToGID(GenericViewController.getVarValueString(listItem, listItem, "gid","default"), GenericViewController.getVarValueString(listItem, listItem,"key", "default"),values.get(first.getCurrentItem()));
                // The second value is saved under "key2", using the same guard that decided
                // whether the second wheel is shown.
                if (values2 != null && titles2 != null)
                    UtilitiesClass.putDataToGID(GenericViewController.getVarValueString(listItem, listItem, "gid","default"), GenericViewController.getVarValueString(listItem, listItem,"key2", "default"),values2.get(second.getCurrentItem()));
                // Marking the item "saved" and notifying the adapter lets the form redraw this row
                // with the new selection.
                listItem.put("saved", "yes");                      
                formAdapter.notifyDataSetChanged();
                cancel();
            }
        });  

    }



}
