/*
 * Stand-in for GoogleAccountCredential of google-api-client-android (Google Play services sign-in),
 * which is not served here and needs Play services. Only the members the program calls: it picks
 * no token through GoogleAuthUtil; as the request initializer it sends the selected account name
 * as the bearer token, which the Drive replacement server (stubs DriveServer) takes as the account.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer
{
	/**
	 * The context and scopes are dropped, whereas the real credential keeps them to request an
	 * OAuth token.
	 */
	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes)
	{
		return new GoogleAccountCredential();
	}

	public final GoogleAccountCredential setSelectedAccountName(String accountName)
	{
		_accountName = accountName;
		return this;
	}

	@Override
	public void initialize(HttpRequest request) throws IOException
	{
		if(_accountName == null)
			throw new IOException("No Google account is selected");
		request.getHeaders().setAuthorization("Bearer " + _accountName);
	}

	private String _accountName;
}
