/*
 * Shows the information layout as its own screen and, when the subscribe image is tapped, opens
 * the parsed link in whatever app handles ACTION_VIEW; failures in setup or launch are only
 * logged.
 */
package com.renmerex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class InformationPopup extends Activity 
{

			private final String TAG = "InformationPopup";
			ImageView subscribe;
			
			protected void onCreate(Bundle savedInstanceState) 
			{
				try
				{
				super.onCreate(savedInstanceState);
				setContentView(R.layout.info_popup);
				
				subscribe = findViewById(R.id.subscribe);
				subscribe.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						try
						{
							// startActivity throws if no app can handle the view intent; the catch
							// logs it and leaves the popup open.
							Uri uri = Uri.parse("{Company_url}");
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(i);
						}
						catch (Exception e)
						{
							Log.e(TAG, "onCreate(): " + e.getMessage());
						}

					}
				});
				}
				catch (Exception e)
				{
					Log.e(TAG, "onCreate(): " + e.getMessage());
				}
			}
}
