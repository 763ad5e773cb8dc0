package spt.w0pw0p.vpnmod.utils;

import android.content.Context;
import android.graphics.Color;
import android.net.TrafficStats;

import com.github.mikephil.charting.charts.LineChart;

//Plots the bytes the app moves each second on the chart
public class GraphHelper implements Runnable {
	private static final GraphHelper helper = new GraphHelper();
	private int uid;
	private int color;
	private LineChart chart;
	private long lastBytes = -1;

	public static GraphHelper getHelper() {
		return helper;
	}

	public GraphHelper with(final Context context) {
		uid = context.getApplicationInfo().uid;
		return this;
	}

	public GraphHelper chart(final LineChart chart) {
		stop();
		this.chart = chart;
		chart.setColor(color);
		return this;
	}

	public GraphHelper color(final int color) {
		this.color = color;
		return this;
	}

	public GraphHelper theme(final int theme) {
		chart.setBackgroundColor(theme == 1 ? Color.BLACK : Color.WHITE);
		return this;
	}

	public void start() {
		stop();
		run();
	}

	public void stop() {
		if (chart != null) {
			chart.removeCallbacks(this);
		}
		lastBytes = -1;
	}

	@Override
	public void run() {
		final long bytes = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
		if (lastBytes >= 0) {
			chart.addEntry(bytes - lastBytes);
		}
		lastBytes = bytes;
		chart.postDelayed(this, 1000);
	}
}
