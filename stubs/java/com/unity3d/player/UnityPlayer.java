package com.unity3d.player;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for Unity's player (Unity is a host, not rebuilt): only the field the plug-ins read.
 * Like the engine, it loads the engine's native side (stubs/native, built to the file named by the
 * system property unity.native.library) before any plug-in call. A library binds to one class
 * loader, so each loader (each Robolectric sandbox) loads its own temporary copy.
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    static
    {
        String library = System.getProperty("unity.native.library");
        if (library != null)
        {
            try
            {
                File copy = File.createTempFile("unityengine", ".so");
                copy.deleteOnExit();
                Files.copy(new File(library).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Cannot load the engine's native library " + library, e);
            }
        }
    }
}
