/*
 * Bridges Android speech recognition to a Unity scene by sending every recognizer event to a named
 * Unity object as a string message. TestPlugin drives the recognizer by calling OnStartRecording
 * first, which builds the recognition intent from TestPlugin's settings, and then
 * DostartListening, DostopListening, DoCancel or DorestartListening, which reuse that intent. A
 * SpeechRecognizer is created in onCreate, released in onDestroy, and its listener turns each
 * callback into a UnitySendMessage call. Results from the dialog-based path in
 * TestPlugin.promptSpeechInput come back through onActivityResult instead.
 */
package com.plugin.speech.pluginlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class ActivityClass extends UnityPlayerActivity 
{
	
	/**
	 * Created in onCreate and destroyed in onDestroy, so the start, stop and cancel methods only
	 * work between those two calls.
	 */
	private SpeechRecognizer speech;
	/**
	 * Stays null until OnStartRecording runs, so PrepareRecording must come before StartRecording
	 * or RestartRecording.
	 */
	private Intent intent;
	
	/**
	 * Name of the Unity GameObject that receives every message; TestPlugin.setReturnObject
	 * replaces it.
	 */
	public static String objectname = "Main Camera";
	
	/**
	 * Kept equal to TestPlugin's gMaxResults by TestPlugin.setMaxResults and read only when the
	 * intent is built.
	 */
	public static int maxResults =3;
	public static boolean _processingSpeech = true;
	
	@Override
	public void onStop()
	{
		super.onStop();
		UnityPlayer.UnitySendMessage(objectname, "onMessage", "onStop");
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// The listener is attached once here, so every later session on this recognizer reports
		// through recognitionListener.
		this.speech = SpeechRecognizer.createSpeechRecognizer(this);
        this.speech.setRecognitionListener(recognitionListener);
	}
	
	@Override
	public void onDestroy()
	{
		
		if (speech !=null) 
		{
			speech.destroy();
		}

		super.onDestroy();
	}
	
	
	/**
	 * Any request code is accepted, so this also fires for activities other than the one started
	 * by promptSpeechInput.
	 */
	@Override protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// check whether speech recognition was successful and if so, pass the text through to Unity
		if ( resultCode == RESULT_OK && null != data )
		{
			// Only the first hypothesis is sent, prefixed with "!!!", e.g. "!!!hello".
			ArrayList<String> text = data.getStringArrayListExtra ( RecognizerIntent.EXTRA_RESULTS );
			
			if ( !text.isEmpty() )
				UnityPlayer.UnitySendMessage( objectname, "onActivityResult", "!!!" + text.get(0) );
		}
	}
	
	/**
	 * Reads TestPlugin's language and timing fields at call time, so changing them later has no
	 * effect until this runs again.
	 */
	public void OnStartRecording()
	{
		this.intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		this.intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, TestPlugin.languageSpeech);
		this.intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		this.intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, TestPlugin.languageSpeech);
		// A value of 0 or less leaves the extra out and the recognizer uses its own timing; the
		// cast gives the long extra these keys take.
		if(TestPlugin.c_MLM > 0) this.intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, (long) TestPlugin.c_MLM);
		if(TestPlugin.c_CSLM > 0) this.intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, (long) TestPlugin.c_CSLM);
		if(TestPlugin.c_PCSLM > 0) this.intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, (long) TestPlugin.c_PCSLM);
		this.intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                this.getPackageName());
		this.intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, maxResults);
		// Requesting partial results makes the recognizer call onPartialResults while the user is
		// still speaking.
		this.intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

	}
	
	public void DoCancel()
	{
		// SpeechRecognizer must be used on the main thread, and calls from Unity arrive on another
		// thread, hence runOnUiThread.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {

            	speech.cancel();
            }
		});
	}
	
	public void DostartListening()
	{

		runOnUiThread(new Runnable() {
            @Override
            public void run() {

            	speech.startListening(intent);
            }
		});
		
		// This message is sent at once, possibly before the posted startListening has run.
		UnityPlayer.UnitySendMessage( objectname, "onMessage", "DostartListening" );
	}
	
	public void DorestartListening()
	{

		runOnUiThread(new Runnable() {
            @Override
            public void run() {

            	// Cancelling first ends any session still running so the new one can start.
            	speech.cancel();
            	speech.startListening(intent);
            }
		});
		
		UnityPlayer.UnitySendMessage( objectname, "onMessage", "DostartListening" );
	}

	public void DostopListening()
	{
		runOnUiThread(new Runnable() {
            @Override
            public void run() {

            	speech.stopListening();
            }
		});
	}
	
	
	/**
	 * Listener for speech recognition events
	 */
	RecognitionListener recognitionListener = new RecognitionListener()
	{
		// Each of the three speech-state callbacks sends all three state messages, with "!!!"
		// marking the active one and "" the others, so Unity sees a one-of-three state; here
		// onReadyForSpeech gets "!!!".
		public void onReadyForSpeech(Bundle params)
		{

			UnityPlayer.UnitySendMessage( objectname, "onReadyForSpeech", "!!!" );
			UnityPlayer.UnitySendMessage( objectname, "onEndOfSpeech", "" );
			UnityPlayer.UnitySendMessage( objectname, "onBeginningOfSpeech", "" );
		}
		public void onBeginningOfSpeech() 
		{

			UnityPlayer.UnitySendMessage( objectname, "onReadyForSpeech", "" );
			UnityPlayer.UnitySendMessage( objectname, "onEndOfSpeech", "" );
			UnityPlayer.UnitySendMessage( objectname, "onBeginningOfSpeech", "!!!" );

			_processingSpeech = true;
		}
		public void onRmsChanged(float rmsdB)
		{
			// The level follows "!!! " with a space, e.g. "!!! 4.5".
			UnityPlayer.UnitySendMessage( objectname, "onRmsChanged", "!!! " + rmsdB );
		}
		public void onBufferReceived(byte[] buffer)
		{
			UnityPlayer.UnitySendMessage( objectname, "onBufferReceived", "!!!" + buffer.length );
		}
		public void onEndOfSpeech()
		{
			UnityPlayer.UnitySendMessage( objectname, "onReadyForSpeech", "" );
			UnityPlayer.UnitySendMessage( objectname, "onEndOfSpeech", "!!!" );
			UnityPlayer.UnitySendMessage( objectname, "onBeginningOfSpeech", "" );


		}
		public void onError(int code)
		{
			// Codes without a case here, such as ones added in newer Android versions, send
			// nothing to Unity.
			switch(code)
			{
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				UnityPlayer.UnitySendMessage( objectname, "onError", "ERROR_NETWORK_TIMEOUT" );
				break;
			case SpeechRecognizer.ERROR_NETWORK:
				UnityPlayer.UnitySendMessage( objectname, "onError", "ERROR_NETWORK" );
				break;
			case SpeechRecognizer.ERROR_AUDIO:
				UnityPlayer.UnitySendMessage( objectname, "onError", "ERROR_AUDIO" );
				break;
			case SpeechRecognizer.ERROR_SERVER:
				UnityPlayer.UnitySendMessage( objectname, "onError", "ERROR_SERVER" );
				break;
			case SpeechRecognizer.ERROR_CLIENT:
				UnityPlayer.UnitySendMessage( objectname, "onError", "ERROR_CLIENT" );
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				UnityPlayer.UnitySendMessage( objectname, "onError", "ERROR_SPEECH_TIMEOUT" );
				break;
			case SpeechRecognizer.ERROR_NO_MATCH:
				UnityPlayer.UnitySendMessage( objectname, "onError", "ERROR_NO_MATCH" );
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				UnityPlayer.UnitySendMessage( objectname, "onError", "ERROR_RECOGNIZER_BUSY" );
				break;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				UnityPlayer.UnitySendMessage( objectname, "onError", "ERROR_INSUFFICIENT_PERMISSIONS" );
				break;
			}



		}
		public void onResults(Bundle results)
		{
			ArrayList<String> text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			
			// Only the top-ranked hypothesis is forwarded; the other results, up to maxResults,
			// are dropped; an empty list sends nothing.
			if (!text.isEmpty())
				UnityPlayer.UnitySendMessage( objectname, "onResults",  text.get(0) );

		}
		public void onPartialResults(Bundle partialResults)
		{
			// Like onResults, only the best partial hypothesis goes to Unity, and an empty list
			// sends nothing.
			ArrayList<String> text = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

			if (!text.isEmpty())
				UnityPlayer.UnitySendMessage( objectname, "onPartialResults",  text.get(0) );

		}
		public void onEvent(int eventType, Bundle params)
		{

			// The event type and bundle are dropped; Unity only learns that some event occurred.
			UnityPlayer.UnitySendMessage( objectname, "onEvent", "!!!" );
		}
	};
	
}
