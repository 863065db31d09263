/*
 * Builds a chart widget from one inflated layout and hands it out set up for one of two drawing
 * styles. The constructor inflates the layout once, keeps its grid, scroll view, left axis and
 * description children, and registers the description as a listener on the grid so that selecting
 * a point updates its text. getChartView then installs three matching strategy objects on the grid
 * (point preparation, marker drawing, and point and line drawing) and returns that same root view.
 */
package com.sap.mobile.healthcare.charting;

import android.view.LayoutInflater;
import android.view.View;

import com.sap.mobile.healthcare.charting.extensions.ExtendedHorizontalScrollView;

public class Chart {

    /**
     * Chart types accepted by getChartView; any other value makes it return null.
     */
    public static final int SINGLE_POINTS_CHART_VIEW   = 0;
    public static final int INTERVAL_POINTS_CHART_VIEW = 1;

	private View                           chartView;

	private ChartViewBase                  dayGrid;
	private ExtendedHorizontalScrollView   scrollView;
	private LeftAxis                       leftAxis;	
	private ChartDescription               description; 
	
	public Chart(LayoutInflater inflater) {
		initView(inflater);
	}
		
	private void initView(LayoutInflater inflater) {
	    
	    // Inflated without a parent, so the caller must add the returned view to a container
	    // itself.
	    chartView = inflater.inflate(R.layout.chart_view, null);
	    scrollView = (ExtendedHorizontalScrollView) chartView.findViewById(R.id.scrollView);
	    dayGrid = (ChartViewBase) chartView.findViewById(R.id.dayGrid);
	    leftAxis = (LeftAxis) chartView.findViewById(R.id.leftAxis);
	    description = (ChartDescription) chartView.findViewById(R.id.chartDescription);
	    
	    // Without this registration, selecting a point on the grid would not update the
	    // description text.
	    dayGrid.addSelectedPointChangeListener(description);
	    
	    dayGrid.setLeft((int)(dayGrid.getLeft() * 1.0f));
        leftAxis.setLeft((int)(leftAxis.getLeft() * 1.0f));
        description.setLeft((int)(description.getLeft() * 1.0f));

        // Forces software rendering for the whole chart view tree.
        chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	/**
	 * Each call replaces the grid's three strategies on the single shared view, so the last
	 * requested type wins; an unrecognised type returns null and leaves the current strategies in
	 * place.
	 */
	public View getChartView(int chartViewType) {
	    
	    View view = null;
	    
	    if(chartViewType==SINGLE_POINTS_CHART_VIEW){
	        
	        dayGrid.setPointPreparator(new SinglePointPreparation(dayGrid));
	        dayGrid.setMarkerDrawingAndPositioning(new SinglePointMarkerDrawingAndPositioning(chartView.getContext()));
	        dayGrid.setPointsAndLineDrawing(new SinglePointDrawingAndConnecting(dayGrid));
	        
	       	view = chartView;
		} else if(chartViewType==INTERVAL_POINTS_CHART_VIEW){
			dayGrid.setPointPreparator(new IntervalPreparation(dayGrid));
	        dayGrid.setMarkerDrawingAndPositioning(new IntervalMarkerDrawingAndPositioning(chartView.getContext()));
	        dayGrid.setPointsAndLineDrawing(new IntervalDrawingAndConnecting(dayGrid));
		     
	       	view = chartView;
		}
	    return view;
	}

    public ChartViewBase getDayGrid() {
        return dayGrid;
    }

    public ExtendedHorizontalScrollView getScrollView() {
        return scrollView;
    }

    public LeftAxis getLeftAxis() {
        return leftAxis;
    }

    public ChartDescription getDescription() {
        return description;
    }
	
}
