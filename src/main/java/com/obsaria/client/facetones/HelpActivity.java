/*
 * Shows the help screen: scrollable help text that includes the build number and a clickable link
 * that opens a prefilled support email. Tutorial and FAQ entries are available both as text links
 * and as image buttons. The tutorial entries start the wizard marked as opened from help, and the
 * FAQ entries open the FAQ address through ACTION_VIEW. The support email carries the build number
 * in its subject and a list of the device's Build fields in its body.
 */
package com.obsaria.client.facetones;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivilor.shared.Log;
import com.mivilor.shared.MivilorUtilities;

import java.lang.reflect.Field;

public class HelpActivity extends Activity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		Log.log("REPORT",getClass().getName() + ".onCreate() ");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		TextView helpTextView = (TextView) findViewById(R.id.help_text);
		// Lets the TextView scroll its own text.
		helpTextView.setMovementMethod(new ScrollingMovementMethod());
		
		// The same build number goes into the help text, the mail subject and the mail body.
		final String buildNumber = getString(R.string.build_number);
		final String helpTextHyperlinc = getString(R.string.help_hyperlinc);
		String helpText = getString(R.string.facetones_help_text, buildNumber);
		
		// When clicked, the link text (help_hyperlinc) is also used as the mail recipient.
		MivilorUtilities.addHyperlinkToTextView(helpTextView, helpText, helpTextHyperlinc, R.color.help_blue, new ClickableSpan() {
	        @Override
	        public void onClick(View widget) {
	        	Log.log("REPORT",getClass().getName() + ".onClick() helpText");
	        	createSupportEmail(helpTextHyperlinc, buildNumber);
	        }
		});
		
		String hyperlinkText = getString(R.string.tutorial_link);
		TextView tutorialTextView = (TextView) findViewById(R.id.link_tutorial);
		// The link text is both the whole text and the clickable part.
		MivilorUtilities.addHyperlinkToTextView(tutorialTextView, hyperlinkText, hyperlinkText, R.color.help_blue, new ClickableSpan() {
	        @Override
	        public void onClick(View widget) {
	        	Log.log("REPORT",getClass().getName() + ".onClick() tutorialTextView");
				startTutorial();
	        }
		});
		
		String faqText = getString(R.string.faq_link);
		TextView faqTextView = (TextView) findViewById(R.id.link_faq);
		MivilorUtilities.addHyperlinkToTextView(faqTextView, faqText, faqText, R.color.help_blue, new ClickableSpan() {
	        @Override
	        public void onClick(View widget) {
	        	Log.log("REPORT",getClass().getName() + ".onClick() faq_link");
	        	// Opens the faq_url string in whatever app handles ACTION_VIEW, the same as the
	        	// FAQ image button below.
	        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(HelpActivity.this.getString(R.string.faq_url)));
    			startActivity(browserIntent);
	        }
		});
		
		ImageButton tutorialButton = (ImageButton)findViewById(R.id.tutorial);	
    	tutorialButton.setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			Log.log("REPORT",getClass().getName() + ".onClick() tutorial");
    			startTutorial();
    		}
    	});
    	
    	ImageButton faqButton = (ImageButton)findViewById(R.id.faq);	
    	faqButton.setOnClickListener(new View.OnClickListener()
    	{
    		public void onClick(View v)
    		{
    			Log.log("REPORT",getClass().getName() + ".onClick() faq");
    			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(HelpActivity.this.getString(R.string.faq_url)));
    			startActivity(browserIntent);
    		}
    	});
    		
		
	}
	
	private void startTutorial()
    {
        Intent i = new Intent(getApplicationContext(), FacetonesWizardActivity.class);
        // The IsFromHelp extra marks the wizard as started from this screen.
        i.putExtra("IsFromHelp", true);
		startActivity(i);
    }
	
	private void createSupportEmail(final String helpTextHyperlinc, final String buildNumber)
	{
		Log.log("REPORT",getClass().getName() + ".createSupportEmail()");
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The clicked link text itself is the only recipient.
		String[] aEmailList = { helpTextHyperlinc };
		
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.help_mail_subject, buildNumber));
		emailIntent.setType("text/plain");
		
		StringBuilder sb = new StringBuilder();
		// Collects every public field of Build and Build.VERSION as "NAME: value" lines; the
		// static fields are read with a null instance.
		final Class<?>[] classes = {Build.class, Build.VERSION.class};

		for(Class<?> cls : classes) {
		 final Field[] fields = cls.getFields();
		    for(Field f : fields) {
		        // A field that cannot be read is logged and reported, and the loop moves on to the
		        // next field.
		        try {
		        	sb.append(f.getName() + ": " + f.get(null).toString() + "\n");
		        } 
		        catch (IllegalArgumentException e) {		        	
		        	Log.log("REPORT",getClass().getName() + ".createSupportEmail() " + e.getMessage()); 
		        	Log.softCrash();
		        } 
		        catch (IllegalAccessException e) {		        
		        	Log.log("REPORT",getClass().getName() + ".createSupportEmail() " + e.getMessage());
		        	Log.softCrash();
		        }	        
		    }
		}
        
		// The field list is the second argument of the body format string, after the build number.
		String body = getString(R.string.help_mail_body, buildNumber, sb.toString());

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		
		startActivity(emailIntent);
	}
	
}
