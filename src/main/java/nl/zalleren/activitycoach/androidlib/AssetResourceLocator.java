package nl.zalleren.activitycoach.androidlib;

import android.content.Context;
import android.content.res.AssetManager;

import eu.woolplatform.utils.io.ResourceLocator;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resource locator that finds resources in the assets of the app. Resource names are paths
 * relative to the assets directory.
 */
public class AssetResourceLocator implements ResourceLocator {
	private Context context;

	public AssetResourceLocator(Context context) {
		this.context = context;
	}

	@Override
	public boolean resourceExists(String resourceName) {
		AssetManager assets = context.getAssets();
		try (InputStream input = assets.open(resourceName)) {
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	@Override
	public InputStream openResource(String resourceName) throws IOException {
		return context.getAssets().open(resourceName);
	}
}
