// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public interface IDataSet<T extends Entry> {

    String getLabel();

    int getColor();

    int getColor(int index);

    ValueFormatter getValueFormatter();

    List<T> getEntriesForXValue(float xValue);

    boolean contains(T e);
}
