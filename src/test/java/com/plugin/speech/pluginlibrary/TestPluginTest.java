/*
 * Unit tests of TestPlugin's statics against the app's launcher activity under Robolectric. Before
 * each test, launch() resets the plugin's statics and starts the activity, then clears the
 * recognizer call log and captures System.out. Capture matters because the UnityPlayer stub prints
 * every message sent to Unity. Tests call the statics, then check the captured lines with
 * received(), the recognizer's last intent, the activity started for a result, or
 * Recognizer.calls. restore() puts System.out back after each test.
 */
package com.plugin.speech.pluginlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSpeechRecognizerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import static android.speech.RecognizerIntent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs Recognizer in place of Robolectric's default shadow for the recognizer implementation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestPluginTest.Recognizer.class)
public class TestPluginTest
{
	// Robolectric's recognizer, also noting the calls that it otherwise takes without a trace.
	@Implements(className = "android.speech.SpeechRecognizerImpl", isInAndroidSdk = false)
	public static class Recognizer extends ShadowSpeechRecognizerImpl
	{
		/**
		 * Static because Robolectric creates the shadow instances; launch() clears it. Each call
		 * appends its name and a space, so a restart logs "cancel start ".
		 */
		static String calls;

		/**
		 * These two don't call super, so only the log entry is made.
		 */
		@Implementation protected void stopListening() { calls += "stop "; }

		@Implementation protected void cancel() { calls += "cancel "; }

		@Override @Implementation protected void startListening( Intent intent )
		{
			calls += "start ";
			// super is still called so the shadow keeps the intent for getLastRecognizerIntent.
			super.startListening( intent );
		}
	}

	private final ByteArrayOutputStream messages = new ByteArrayOutputStream();
	/**
	 * Taken when JUnit builds the instance for each test, before launch() swaps System.out.
	 */
	private final PrintStream console = System.out;
	private ActivityController<? extends Activity> app;
	private ShadowActivity activity;

	@Before
	public void launch() throws Exception
	{
		// Statics outlive a test, so the flag is reset here. Otherwise an earlier setLanguage call
		// would break the device-locale test.
		ReflectionHelpers.setStaticField( TestPlugin.class, "languageNotSet", true );
		// Also reset for each test because messagesGoToTheChosenObject changes the target.
		TestPlugin.setReturnObject( "Main Camera" );
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
		app = Robolectric.buildActivity(
				Class.forName( launch.getComponent().getClassName() ).asSubclass( Activity.class ), launch ).setup();
		activity = shadowOf( app.get() );
		// The log is cleared and output captured only after setup, so messages from launching are
		// not counted.
		Recognizer.calls = "";
		System.setOut( new PrintStream( messages, true ) );
	}

	@After
	public void restore()
	{
		System.setOut( console );
	}

	// What Unity's object "Main Camera" received since the last call, checked against method(message) lines.
	private void received( String... lines )
	{
		String expected = "";
		// received("onMessage(StopRecording)") expects exactly "Main
		// Camera.onMessage(StopRecording)\n". No arguments expects no output. The buffer is reset
		// so the next check sees only newer lines.
		for ( String line : lines ) expected += "Main Camera." + line + "\n";
		assertEquals( expected, messages.toString() );
		messages.reset();
	}

	private ShadowSpeechRecognizer recognizer()
	{
		return shadowOf( ShadowSpeechRecognizer.getLatestSpeechRecognizer() );
	}

	private Intent listening()
	{
		// Prepare then start, so the recognizer holds the listening intent; the messages from
		// these two calls are dropped.
		TestPlugin.PrepareRecording();
		TestPlugin.StartRecording();
		messages.reset();
		return recognizer().getLastRecognizerIntent();
	}

	private Intent prompt()
	{
		TestPlugin.promptSpeechInput();
		// Throws if the plugin started no activity for a result.
		return activity.getNextStartedActivityForResult().intent;
	}

	private static ArrayList<String> list( String... texts )
	{
		return new ArrayList<>( Arrays.asList( texts ) );
	}

	@Test
	public void pluginAnswers()
	{
		assertEquals( "Hello World!", TestPlugin.getMessage() );
	}

	@Test
	public void messagesGoToTheChosenObject()
	{
		TestPlugin.setReturnObject( "Cube" );
		TestPlugin.PrepareRecording();
		// Checked directly, since received() always expects "Main Camera".
		assertEquals( "Cube.onMessage(PrepareRecording)\n", messages.toString() );
	}

	@Test
	public void settingsReachBothIntents()
	{
		TestPlugin.setLanguage( "de_DE" );
		TestPlugin.setMaxResults( 5 );
		TestPlugin.set_MLM( 1500 );
		TestPlugin.set_CSLM( 700 );
		TestPlugin.set_PCSLM( 300 );
		Intent heard = listening();
		assertEquals( "de_DE", heard.getStringExtra( EXTRA_LANGUAGE ) );
		assertEquals( 5, heard.getIntExtra( EXTRA_MAX_RESULTS, 0 ) );
		assertEquals( 1500, heard.getLongExtra( EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 0 ) );
		assertEquals( 700, heard.getLongExtra( EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0 ) );
		assertEquals( 300, heard.getLongExtra( EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 0 ) );
		Intent prompt = prompt();
		assertEquals( "de_DE", prompt.getStringExtra( EXTRA_LANGUAGE ) );
		assertEquals( 5, prompt.getIntExtra( EXTRA_MAX_RESULTS, 0 ) );
	}

	@Test
	public void promptAsksTheQuestion()
	{
		TestPlugin.changeQuestion( "Was sagst du?" );
		assertEquals( "Was sagst du?", prompt().getStringExtra( EXTRA_PROMPT ) );
	}

	@Test
	public void timingsOfZeroOrLessAreNotSent()
	{
		TestPlugin.set_MLM( 0 );
		TestPlugin.set_CSLM( -1 );
		TestPlugin.set_PCSLM( 0 );
		Intent heard = listening();
		assertFalse( heard.hasExtra( EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS ) );
		assertFalse( heard.hasExtra( EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS ) );
		assertFalse( heard.hasExtra( EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS ) );
	}

	@Test
	public void promptUsesTheDeviceLocaleUntilSetLanguage()
	{
		// Until setLanguage, the language goes as a Locale object rather than as text.
		assertEquals( Locale.getDefault(), prompt().getSerializableExtra( EXTRA_LANGUAGE ) );
	}

	@Test
	public void promptAnswerSendsTheFirstResult()
	{
		TestPlugin.promptSpeechInput();
		ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
		assertEquals( ACTION_RECOGNIZE_SPEECH, started.intent.getAction() );
		assertEquals( TestPlugin.RESULT_SPEECH, started.requestCode );
		activity.receiveResult( started.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra( EXTRA_RESULTS, list( "hello", "yellow" ) ) );
		// Only the first of the two results is sent, marked with "!!!".
		received( "onActivityResult(!!!hello)" );
	}

	@Test
	public void promptWithoutAnAnswerSendsNothing()
	{
		// Three ways of getting no answer: cancelled, OK without data, and OK with an empty list.
		activity.receiveResult( prompt(), Activity.RESULT_CANCELED, null );
		activity.receiveResult( prompt(), Activity.RESULT_OK, null );
		activity.receiveResult( prompt(), Activity.RESULT_OK, new Intent().putStringArrayListExtra( EXTRA_RESULTS, list() ) );
		// After this, starting an activity that nothing resolves fails in Robolectric, and that
		// prompt must send nothing either.
		shadowOf( RuntimeEnvironment.getApplication() ).checkActivities( true );
		TestPlugin.promptSpeechInput();
		received();
	}

	@Test
	public void prepareBuildsTheListeningIntent()
	{
		TestPlugin.PrepareRecording();
		received( "onMessage(PrepareRecording)" );
		TestPlugin.StartRecording();
		Intent heard = recognizer().getLastRecognizerIntent();
		assertTrue( heard.getBooleanExtra( EXTRA_PARTIAL_RESULTS, false ) );
		assertEquals( "com.plugin.speech.pluginlibrary", heard.getStringExtra( EXTRA_CALLING_PACKAGE ) );
	}

	@Test
	public void startListens()
	{
		TestPlugin.PrepareRecording();
		messages.reset();
		TestPlugin.StartRecording();
		received( "onMessage(DostartListening)", "onMessage(StartRecording)" );
		// Only start reached the recognizer, so PrepareRecording does not call it.
		assertEquals( "start ", Recognizer.calls );
		assertEquals( ACTION_RECOGNIZE_SPEECH, recognizer().getLastRecognizerIntent().getAction() );
	}

	@Test
	public void stopListens()
	{
		TestPlugin.StopRecording();
		received( "onMessage(StopRecording)" );
		assertEquals( "stop ", Recognizer.calls );
	}

	@Test
	public void cancelListens()
	{
		TestPlugin.CancelRecording();
		received( "onMessage(CancelRecording)" );
		assertEquals( "cancel ", Recognizer.calls );
	}

	@Test
	public void restartCancelsThenListens()
	{
		TestPlugin.PrepareRecording();
		messages.reset();
		TestPlugin.RestartRecording();
		received( "onMessage(DostartListening)", "onMessage(RestartRecording)" );
		assertEquals( "cancel start ", Recognizer.calls );
		assertEquals( ACTION_RECOGNIZE_SPEECH, recognizer().getLastRecognizerIntent().getAction() );
	}

	@Test
	public void recognizerCallbacksAreForwarded()
	{
		listening();
		ActivityClass unity = (ActivityClass) UnityPlayer.currentActivity;
		Bundle results = new Bundle();
		results.putStringArrayList( SpeechRecognizer.RESULTS_RECOGNITION, list( "hello", "yellow" ) );
		recognizer().triggerOnReadyForSpeech( new Bundle() );
		unity.recognitionListener.onBeginningOfSpeech();
		recognizer().triggerOnRmsChanged( 2.5f );
		unity.recognitionListener.onBufferReceived( new byte[4] );
		recognizer().triggerOnPartialResults( results );
		recognizer().triggerOnEndOfSpeech();
		recognizer().triggerOnResults( results );
		unity.recognitionListener.onEvent( 3, new Bundle() );
		results.putStringArrayList( SpeechRecognizer.RESULTS_RECOGNITION, list() );
		recognizer().triggerOnPartialResults( results );
		recognizer().triggerOnResults( results );
		// Ready, begin and end each send all three of their lines, with "!!!" on the one that
		// fired. Rms, buffer (length 4) and event send one line each. Results send only the first
		// text. The empty lists at the end send nothing.
		received( "onReadyForSpeech(!!!)", "onEndOfSpeech()", "onBeginningOfSpeech()",
				"onReadyForSpeech()", "onEndOfSpeech()", "onBeginningOfSpeech(!!!)",
				"onRmsChanged(!!! 2.5)", "onBufferReceived(!!!4)", "onPartialResults(hello)",
				"onReadyForSpeech()", "onEndOfSpeech(!!!)", "onBeginningOfSpeech()",
				"onResults(hello)", "onEvent(!!!)" );
	}

	@Test
	public void errorsAreNamedFromOneToNine()
	{
		listening();
		// Codes 0 to 10 are fired but only nine lines are expected: codes 1 to 9 are named in
		// order, and 0 and 10 send nothing.
		for ( int code = 0; code <= 10; code++ ) recognizer().triggerOnError( code );
		received( "onError(ERROR_NETWORK_TIMEOUT)", "onError(ERROR_NETWORK)", "onError(ERROR_AUDIO)",
				"onError(ERROR_SERVER)", "onError(ERROR_CLIENT)", "onError(ERROR_SPEECH_TIMEOUT)",
				"onError(ERROR_NO_MATCH)", "onError(ERROR_RECOGNIZER_BUSY)", "onError(ERROR_INSUFFICIENT_PERMISSIONS)" );
	}

	@Test
	public void activityOwnsOneRecognizerForItsLife()
	{
		// The recognizer exists right after launch, before any PrepareRecording.
		recognizer().triggerOnRmsChanged( 1f );
		received( "onRmsChanged(!!! 1.0)" );
		// Stopping sends onStop but keeps the recognizer; only destroy releases it.
		app.pause().stop();
		received( "onMessage(onStop)" );
		assertFalse( recognizer().isDestroyed() );
		app.destroy();
		assertTrue( recognizer().isDestroyed() );
	}
}
