/*
 * Static holder of the login session, kept in the "UserLogin" shared preferences plus an in-memory
 * logged-in flag. userLogged writes the credentials and sets the flag. logOut removes only the
 * auto-login flag and the password. Both notify the registered LoginListeners. checkLogin gates an
 * action behind login, either running the callback at once or handing it to a registered
 * LoginLauncher. The getters read preferences on every call.
 */
package com.dalnetix.drivesmart.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.social.SocialNetworks;

import java.util.ArrayList;
import java.util.List;

public class LoginManager
{
	@SuppressWarnings("unused")
	private static final String TAG = LoginManager.class.getSimpleName();
	
	// LoginListener support
	private static List<LoginListener> _listeners;
	public static void addListener(LoginListener listener)
	{
		if (listener != null)
		{
			if (_listeners == null)
			{
				_listeners = new ArrayList<LoginListener>();
			}
			_listeners.add(listener);
		}
	}
	public static void removeListener(LoginListener listener)
	{
		if (listener != null && _listeners != null)
		{
			_listeners.remove(listener);
		}
	}
	public interface LoginListener
	{
		public void onLoginChanged(boolean userLogged);
	}
	
	// User login status
	private static boolean _userLogged = getSharedPreferences().getBoolean("loginAutoLogin", false);
	public static boolean isUserLogged()
	{
		return _userLogged;
	}
	public static void logOut()
	{
		// we keep userId, userName and remember; the password goes with the session
		getSharedPreferences().edit().remove("loginAutoLogin").remove("loginPassword").commit();
		_userLogged = false;
		notifyloginchanged();
	}
	
	/**
	 * stores the new password after the user has changed it
	 * @param newPassword
	 */
	public static void passwordChanged(String newPassword)
	{
		//always keep the password no matter how autoLogin has been previously set
		getSharedPreferences().edit().putString("loginPassword", newPassword).commit();
	}
	
	public static void userLogged(String userId, String userName, String userPassword, boolean remember, boolean autoLogin)
	{
		SharedPreferences.Editor editor = getSharedPreferences().edit();

		editor.putString("loginUserId", userId);
		editor.putString("loginUserName", userName);
		
		//always keep the password, whatever autoLogin is
		editor.putString("loginPassword", userPassword);
		editor.putBoolean("loginRemember", remember);
		// The flag is stored as passed, yet _userLogged below becomes true either way. A login
		// with autoLogin false is therefore active only until the process restarts.
		editor.putBoolean("loginAutoLogin", autoLogin);
		
		editor.commit();

		_userLogged = true;
		notifyloginchanged();
	}
	
	private static void notifyloginchanged()
	{
		if (_listeners == null)
		{
			return;
		}
		for (LoginListener l : _listeners)
		{
			// Each listener receives the current state: false after logOut, true after userLogged.
			l.onLoginChanged(isUserLogged());
		}
	}
	
	public static boolean isLoggedWithSocial()
	{
		boolean result = false;
		if (isUserLogged())
		{
			String userName = getUserName();
			// A stored user name counts as social when it equals some network's toString()
			// ignoring case. That matches what LoginActivity stores as the user name for social
			// logins. Returns false whenever the session is not logged in, whatever name is
			// stored.
			for (SocialNetworks.Network n : SocialNetworks.Network.values())
			{
				if (n.toString().equalsIgnoreCase(userName))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	// user login details
	public static String getUserId()
	{
		// Returns null when nothing is stored. LoginActivity treats a null id as a new user.
		return getSharedPreferences().getString("loginUserId", null);
	}
	public static String getUserName()
	{
		return getSharedPreferences().getString("loginUserName", null);
	}
	public static String getUserPassword()
	{
		return getSharedPreferences().getString("loginPassword", null);
	}
	public static boolean getRememberMe()
	{
		return getSharedPreferences().getBoolean("loginRemember", false);
	}
	
	/**
	 * flag used in overall application to know if we are allowed to relogin the user
	 * using his credentials (username and password) performing a silent login
	 */
	public static boolean getAutoLogin()
	{
		return getSharedPreferences().getBoolean("loginAutoLogin", false);
	}
	
	// login as requested		
    public interface LoginLauncher
    {
    	void launchLogin(LoginCallback callback);
    }
    private static LoginLauncher _loginLauncher;
    public static void setLoginLauncher(LoginLauncher loginLauncher)
    {
    	_loginLauncher = loginLauncher;
    }
    public interface LoginCallback
    {
    	void onLogged();
    }
	/**
	 * With no launcher registered, the callback runs even when nobody is logged in, so callers are
	 * never blocked in that setup.
	 */
	public static void checkLogin(LoginCallback callback)
	{
		if (isUserLogged())
		{
			callback.onLogged();
		}
		else
		{
			if (_loginLauncher == null)
			{
				callback.onLogged();
			}
			else
			{
				// The launcher is expected to call back once login completes. It receives the
				// callback itself.
				_loginLauncher.launchLogin(callback);
			}
		}
	}
    
	/**
	 * shared preferences holding the login state
	 */
	public static SharedPreferences getSharedPreferences()
	{
		// Every access goes through the app-wide context, so any caller shares the same private
		// "UserLogin" file.
		Context context = Application.getContext();
		return context.getSharedPreferences("UserLogin", Context.MODE_PRIVATE);
	}			
}
