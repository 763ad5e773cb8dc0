package spt.w0pw0p.vpnmod.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

//Lists the update files (*.w0p) in external storage; a pick returns RESULT_OK with RESULT_PATH
public class wFileSelect extends Activity implements AdapterView.OnItemClickListener {
	private final ArrayList<String> paths = new ArrayList<>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final File[] files = Environment.getExternalStorageDirectory().listFiles();
		for (final File file: files == null ? new File[0] : files) {
			if (file.isFile() && file.getName().endsWith(".w0p")) {
				paths.add(file.getPath());
			}
		}
		final ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, paths));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", paths.get(position)));
		finish();
	}
}
