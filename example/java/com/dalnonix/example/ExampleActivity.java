/*
 * Starts the SDK when the activity is created and names its ad background resource. The activity
 * then shows a single button whose click asks the SDK to show an ad over this activity.
 */
package com.dalnonix.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dalnonix.appszoomsdk.DalnoNix;

public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DalnoNix.start(this);
		DalnoNix.setAdBackground("ad_background");

		Button showAd = new Button(this);
		showAd.setText("Show ad");
		showAd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DalnoNix.showAd(ExampleActivity.this);
			}
		});
		setContentView(showAd);
	}
}
