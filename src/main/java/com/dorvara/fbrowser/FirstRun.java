/*
 * Shows a first-run tutorial as a sequence of ten screenshots in one image view. It starts with
 * screen1 and moves to the next image on each press of the button, disabling the button once the
 * last image is shown.
 */
package com.dorvara.fbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class FirstRun extends Activity {
	/**
	 * Number of the next screen to show; it starts at 2 because onCreate already displays screen1.
	 */
	int counter = 2;
	Button nextButton;
	ImageView imageView;
	int resource = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_first_run);
		nextButton = (Button) findViewById(R.id.button1);
		imageView = (ImageView) findViewById(R.id.imageView1);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Values 2 to 10 each map to a drawable. After the ninth press shows screen10,
				// counter reaches 11 and further presses do nothing.
				if (counter < 11) {
					int resid = 0;
					// The button is disabled on the same press that shows screen10.
					if (counter == 10)
						nextButton.setEnabled(false);
					
					switch (counter) {					
						case 2:
							resid = R.drawable.screen2;
							break;
						case 3:
							resid = R.drawable.screen3;
							break;
						case 4:
							resid = R.drawable.screen4;
							break;
						case 5:
							resid = R.drawable.screen5;
							break;
						case 6:
							resid = R.drawable.screen6;
							break;
						case 7:
							resid = R.drawable.screen7;
							break;
						case 8:
							resid = R.drawable.screen8;
							break;
						case 9:
							resid = R.drawable.screen9;
							break;
						case 10:
							resid = R.drawable.screen10;
							break;
					}
					
					imageView.setImageResource(resid);
					counter++;
				}
			}
		});
		
		imageView.setImageResource(R.drawable.screen1);
		
	}

}
