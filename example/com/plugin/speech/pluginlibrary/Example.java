/*
 * Drives the plugin from a text script on standard input, with Robolectric standing in for the
 * device. The first word of each line picks the action. It either fires a recognizer callback
 * (through the shadow recognizer or the activity's own listener), answers or cancels the prompt
 * activity, or calls a TestPlugin static by reflection. After each line, any newly started prompt
 * activity or new recognizer intent is printed. The started prompt is kept, so a later "answer" or
 * "cancelled" line has an activity to reply to.
 */
package com.plugin.speech.pluginlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part: launches the app's launcher activity, then runs one line of standard input
 * at a time (a TestPlugin static, or the device's recognizer or recognizer activity answering).
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	public static void main( String[] args )
	{
		// Runs the Robolectric test through JUnitCore, so the script can be fed to a plain Java
		// program.
		JUnitCore.main( Example.class.getName() );
	}

	@Test
	public void run() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// If the manifest declares no launcher activity, launch is null and the run fails before
		// any input is read.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName( launch.getComponent().getClassName() ).asSubclass( Activity.class ), launch ).setup();
		ShadowActivity activity = shadowOf( controller.get() );
		// Stays null until a prompt activity has been started; an "answer" or "cancelled" line
		// before that throws and is skipped.
		ShadowActivity.IntentForResult prompt = null;
		// Compared by identity below, so each new recognizer intent is printed once.
		Intent heard = null;

		BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
		for ( String line; ( line = in.readLine() ) != null; )
		{
			// Splits at the first space only, so "results hello|yellow" gives command "results"
			// and arg "hello|yellow". A blank line gives command "", which reaches call() and
			// fails as no such method.
			String[] words = line.trim().split( " ", 2 );
			String arg = words.length > 1 ? words[1] : "";
			System.out.println( "> " + line );
			try
			{
				ShadowSpeechRecognizer recognizer = shadowOf( ShadowSpeechRecognizer.getLatestSpeechRecognizer() );
				switch ( words[0] )
				{
				case "ready": recognizer.triggerOnReadyForSpeech( new Bundle() ); break;
				// begin, buffer and event go to the listener the activity holds rather than
				// through the shadow recognizer.
				case "begin": listener().onBeginningOfSpeech(); break;
				case "rms": recognizer.triggerOnRmsChanged( Float.parseFloat( arg ) ); break;
				case "buffer": listener().onBufferReceived( new byte[Integer.parseInt( arg )] ); break;
				case "end": recognizer.triggerOnEndOfSpeech(); break;
				case "partial": recognizer.triggerOnPartialResults( results( SpeechRecognizer.RESULTS_RECOGNITION, arg ) ); break;
				case "results": recognizer.triggerOnResults( results( SpeechRecognizer.RESULTS_RECOGNITION, arg ) ); break;
				case "error": recognizer.triggerOnError( Integer.parseInt( arg ) ); break;
				case "event": listener().onEvent( Integer.parseInt( arg ), new Bundle() ); break;
				case "answer":
					// The reply carries the arg's "|"-separated texts under EXTRA_RESULTS, as a
					// recognizer activity returns them.
					activity.receiveResult( prompt.intent, Activity.RESULT_OK, new Intent().putExtras( results( RecognizerIntent.EXTRA_RESULTS, arg ) ) );
					break;
				case "cancelled": activity.receiveResult( prompt.intent, Activity.RESULT_CANCELED, null ); break;
				default: call( words[0], arg );
				}
				ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
				if ( started != null ) print( ( prompt = started ).intent );
				if ( recognizer.getLastRecognizerIntent() != heard ) print( heard = recognizer.getLastRecognizerIntent() );
			}
			catch ( Exception e )
			{
				// Any failure (a bad number, an unknown name, no prompt yet) is reported and the
				// loop moves on to the next line.
				System.out.println( "can't read this line, skipped: " + e );
			}
		}
		// Runs the activity's remaining lifecycle once standard input ends.
		controller.pause().stop().destroy();
	}

	// As Unity's AndroidJavaClass.CallStatic: the public static method of that name.
	private static void call( String name, String arg ) throws Exception
	{
		// Uses the first public method with that name. An int first parameter gets the parsed arg
		// ("setMaxResults 5" passes 5); any other first parameter gets the whole arg as text. A
		// non-null return is printed, as getMessage's text would be.
		for ( Method method : TestPlugin.class.getMethods() )
		{
			if ( !method.getName().equals( name ) ) continue;
			Class<?>[] types = method.getParameterTypes();
			Object[] values = types.length == 0 ? new Object[0]
					: new Object[] { types[0] == int.class ? (Object) Integer.parseInt( arg ) : arg };
			Object result = method.invoke( null, values );
			if ( result != null ) System.out.println( result );
			return;
		}
		throw new NoSuchMethodException( name );
	}

	private static RecognitionListener listener()
	{
		// currentActivity is set when the launcher activity is created; the cast needs it to be an
		// ActivityClass.
		return ( (ActivityClass) UnityPlayer.currentActivity ).recognitionListener;
	}

	private static Bundle results( String key, String text )
	{
		Bundle bundle = new Bundle();
		// "hello|yellow" becomes [hello, yellow]; an empty arg gives a list holding one empty
		// string.
		bundle.putStringArrayList( key, new ArrayList<>( Arrays.asList( text.split( "\\|" ) ) ) );
		return bundle;
	}

	private static void print( Intent intent )
	{
		System.out.println( "intent " + intent.getAction() );
		Bundle extras = intent.getExtras();
		// Keys are sorted so the printout has the same order on every run.
		for ( String key : new TreeSet<>( extras.keySet() ) ) System.out.println( "  " + key + " = " + extras.get( key ) );
	}
}
