/*
 * Supplies WOOL dialogue files from the app's assets under
 * project/<project>/dialogues/<language>/. listWoolFiles treats each top-level folder as a
 * language and walks it recursively, recording every .wool or .json file as a WoolFileDescription
 * holding the language and the path relative to that language folder. openFile rebuilds the asset
 * path from those two parts and opens it as a UTF-8 reader.
 */
package nl.zalleren.activitycoach.androidlib.wool;

import android.content.Context;
import android.content.res.AssetManager;

import eu.woolplatform.wool.parser.WoolFileDescription;
import eu.woolplatform.wool.parser.WoolFileLoader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ACWoolFileLoader implements WoolFileLoader {
    private Context context;
    private String project;

    public ACWoolFileLoader(Context context, String project) {
        this.context = context;
        this.project = project;
    }

    @Override
    public List<WoolFileDescription> listWoolFiles() throws IOException {
        List<WoolFileDescription> fileList =
                new ArrayList<WoolFileDescription>();
        AssetManager assets = context.getAssets();
        String path = "project/" + project + "/dialogues";

        // Get languages and list files for each language
        try {
            // Each entry directly under the dialogues folder is treated as a language code.
            String[] languages = assets.list(path);
            List<String> listed = new ArrayList<>();
            for (String language : languages) {
                // An asset manager that lists nested files ("en/Start.wool") gives the folder once.
                language = language.split("/")[0];
                if (listed.contains(language))
                    continue;
                listed.add(language);
                listWoolFiles(language, "", fileList);
            }
        } catch (IOException e) {
            // The checked IOException is rethrown as a RuntimeException that names the failing
            // asset path.
            throw new RuntimeException("Failed to read dialogue " +
                    "descriptions from assets path \"" + path + "\": " +
                    e.getMessage(), e);
        }

        return fileList;
    }

    /**
     * pathPrefix is empty or ends with "/". For example, language "en" and prefix "intro/" list
     * project/P/dialogues/en/intro, and a file "Start.wool" there is recorded as ("en",
     * "intro/Start.wool").
     */
    private void listWoolFiles(String language, String pathPrefix,
            List<WoolFileDescription> result) throws IOException {
        AssetManager assets = context.getAssets();
        String path = "project/" + project + "/dialogues/" + language;
        // List the subdirectory given by the prefix (without trailing slash)
        if (pathPrefix.length() > 0)
            path += "/" + pathPrefix.substring(0, pathPrefix.length() - 1);
        String[] files = assets.list(path);
        for (String file : files) {
            if (file.endsWith(".wool") || file.endsWith(".json")) {
                result.add(new WoolFileDescription(language, pathPrefix + file));
            } else {
                listWoolFiles(language, pathPrefix + file + "/", result);
            }
        }
    }

    @Override
    public Reader openFile(WoolFileDescription file) throws IOException {
        // Same layout that listWoolFiles records: the language folder followed by the path
        // relative to it.
        String path = "project/" + project + "/dialogues/" + file.getLanguage()
                + "/" + file.getFilePath();
        AssetManager assets = context.getAssets();
        // The returned reader owns the asset stream; the caller must close it.
        return new InputStreamReader(assets.open(path), StandardCharsets.UTF_8);
    }
}
