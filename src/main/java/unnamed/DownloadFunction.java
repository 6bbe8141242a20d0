package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Body parser of the APK download (kind 1): streams the response body into the ".part" file,
 * refusing more bytes than the manifest's size, stops with InterruptedIOException once the
 * updater is cancelled, and publishes "downloading" progress as the bytes arrive. Checked
 * exceptions are thrown undeclared, since invoke declares nothing.
 */
public final class DownloadFunction implements Function1 {
    public final UpdateManifest manifest;
    public final File partFile;
    public final UpdateManager manager;
    public final int kind;

    public DownloadFunction(UpdateManifest manifest, File partFile, UpdateManager manager, int kind) {
        this.manifest = manifest;
        this.partFile = partFile;
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object body) {
        try {
            long size = this.manifest.size;
            InputStream input = ((CloseableResource) body).getSession().inputStream();
            FileOutputStream output = new FileOutputStream(this.partFile);
            try {
                byte[] buffer = new byte[65536];
                long downloaded = 0L;
                // Progress is published once per whole percent, not once per chunk.
                long lastPercent = 0L;
                while (true) {
                    if (this.manager.cancelled.get()) {
                        throw new InterruptedIOException();
                    }
                    int count = input.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    downloaded += count;
                    if (downloaded > size) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    output.write(buffer, 0, count);
                    long percent = downloaded * 100L / size;
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        this.manager.publishState("downloading", MapFactory.mapOf(
                                new Pair("downloaded", Long.valueOf(downloaded)),
                                new Pair("progress", Double.valueOf((double) downloaded / (double) size))
                        ));
                    }
                }
            } catch (Throwable th) {
                Closer2.closeFinally(output, th);
                throw th;
            }
            output.close();
            return Unit.INSTANCE;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
