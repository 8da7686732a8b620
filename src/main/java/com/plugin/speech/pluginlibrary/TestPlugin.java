/*
 * Static entry points that Unity calls to configure and run speech recognition. The setters store
 * settings in static fields that ActivityClass reads when building its intent, so they must be
 * called before PrepareRecording. promptSpeechInput instead opens the system recognition dialog
 * with fixed timings, whose result arrives in ActivityClass.onActivityResult. The recording
 * methods cast the current Unity activity to ActivityClass, forward to its recognizer methods, and
 * then report the step name to the receiving object.
 */
package com.plugin.speech.pluginlibrary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class TestPlugin 
{	
	/**
	 * Request code passed to startActivityForResult.
	 */
	protected static int RESULT_SPEECH = 1;
	private static String gQuestion = "Hello, How can I help you?";
	/**
	 * While true, promptSpeechInput asks for the device's default locale instead of
	 * languageSpeech.
	 */
	private static boolean languageNotSet = true;
	private static int gMaxResults = 3;

	protected static String languageSpeech = "ru_RU";
	
	/**
	 * These three values are silence and length timings in milliseconds; 0 means ActivityClass
	 * omits the matching extra.
	 */
	protected static int c_MLM = 0;
	protected static int c_CSLM = 0;
	protected static int c_PCSLM = 0;
	
	
	// test function with no parameters
	public static String getMessage()
	{
		return "Hello World!";
	}
	
	// set name of receiving object
	public static void setReturnObject( String object )
	{
		ActivityClass.objectname = object;
	}
	
	// change question text
	public static void changeQuestion( String question )
	{
		gQuestion = question;

	}

	public static void set_MLM( int val )
	{
		c_MLM = val;

	}

	public static void set_CSLM( int val )
	{
		c_CSLM = val;

	}

	public static void set_PCSLM( int val )
	{
		c_PCSLM = val;

	}
	
	// change language of recognizer
	public static void setLanguage( String language )
	{
		languageNotSet = false;
		languageSpeech = language;
	}
	
	// change number of results to get
	public static void setMaxResults( int maxResults )
	{
		// Both copies are updated because the dialog path reads gMaxResults and the recognizer
		// path reads ActivityClass.maxResults.
		gMaxResults = maxResults;
		ActivityClass.maxResults = maxResults;
	}
	
	// prompt user to talk and listen for speech
	public static void promptSpeechInput()
	{
		Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH );
		intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM );
		// Before any setLanguage call the language extra is the default Locale, while the
		// preference below still sends languageSpeech ("ru_RU" unless changed).
		if ( languageNotSet )
			intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault() );
		else
			intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE, languageSpeech);
		intent.putExtra( RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageSpeech);
		intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true);

		intent.putExtra( RecognizerIntent.EXTRA_MAX_RESULTS, gMaxResults );
		intent.putExtra( RecognizerIntent.EXTRA_PROMPT, gQuestion );

		// Fixed timings (5000 ms minimum input, 3000 ms silence) apply to the dialog path, unlike
		// the c_ fields used by ActivityClass.
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 5000L);
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 3000L);
		intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 3000L);

		try 
		{
		    // The recognized text is delivered later to ActivityClass.onActivityResult, not
		    // returned here.
		    UnityPlayer.currentActivity.startActivityForResult( intent, RESULT_SPEECH );
		} 
		catch (ActivityNotFoundException a) 
		{
		    // no speech recognition activity available; ignored
		}
	}
	
	public static void PrepareRecording()
	{		
		// The cast requires Unity's current activity to be ActivityClass; any other activity
		// throws ClassCastException.
		ActivityClass activity = (ActivityClass)UnityPlayer.currentActivity;
		activity.OnStartRecording();
		
		// The step name is sent right after the call returns, even though the activity method may
		// not have finished its work.
		UnityPlayer.UnitySendMessage( ActivityClass.objectname, "onMessage", "PrepareRecording" );
	}
	
	public static void StartRecording()
	{
		ActivityClass activity = (ActivityClass)UnityPlayer.currentActivity;
		activity.DostartListening();
		
		UnityPlayer.UnitySendMessage( ActivityClass.objectname, "onMessage", "StartRecording" );
	}
	
	public static void StopRecording()
	{
		ActivityClass activity = (ActivityClass)UnityPlayer.currentActivity;
		activity.DostopListening();
		
		UnityPlayer.UnitySendMessage( ActivityClass.objectname, "onMessage", "StopRecording" );
	}
	
	public static void CancelRecording()
	{	
		ActivityClass activity = (ActivityClass)UnityPlayer.currentActivity;
		activity.DoCancel();
		
		UnityPlayer.UnitySendMessage( ActivityClass.objectname, "onMessage", "CancelRecording" );
	}
	
	public static void RestartRecording()
	{	
		ActivityClass activity = (ActivityClass)UnityPlayer.currentActivity;
		activity.DorestartListening();
		
		UnityPlayer.UnitySendMessage( ActivityClass.objectname, "onMessage", "RestartRecording" );
	}
}
