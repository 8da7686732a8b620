// Stand-in for the Unity engine's UnityPlayer, which no registry serves; Unity brings the real one.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;

	// Shows each message as one line: object.method(message).
	public static void UnitySendMessage( String object, String method, String message )
	{
		// Only prints; Unity delivers the message to that object's method.
		System.out.println( object + "." + method + "(" + message + ")" );
	}
}
