// Stand-in for the part of Android's native image decoder that Robolectric's legacy graphics
// lacks on SDK 35: decoding a picture from a file descriptor, which ImageView.setImageURI does for
// file and content URIs. It reads the descriptor as a stream, which the legacy decoder handles.
// Named in robolectric.properties, so it serves the tests and the README's start alike.
package com.norvilio;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class FileImageDecoderShadow extends ShadowImageDecoder {

    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
            ImageDecoder.Source source) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, source);
    }
}
