// Small replacement for the support library's android.support.v4.provider.DocumentFile, which no
// registry here serves. It holds only what this plug-in calls: a document that keeps its Uri.
package android.support.v4.provider;

import android.content.Context;
import android.net.Uri;

public class DocumentFile {
    private final Uri uri;

    private DocumentFile(Uri uri) {
        this.uri = uri;
    }

    public static DocumentFile fromSingleUri(Context context, Uri singleUri) {
        return new DocumentFile(singleUri);
    }

    public Uri getUri() {
        return uri;
    }
}
