package com.zenvotor.reproductorm3u;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;

// Filtro de red del reproductor: si el bloqueo está activo y el host de la
// petición es de anuncios o telemetría, la cancela antes de descargar nada.
// Las peticiones de video normales pasan intactas y no se mira nada de su cuerpo.
public class AdBlockDataSource implements DataSource {

    private final DataSource interno;
    private final Store store;

    /**
     * Every call except open passes straight to interno, so only the start of a request is
     * filtered.
     */
    public AdBlockDataSource(DataSource interno, Store store) {
        this.interno = interno;
        this.store = store;
    }

    @Override public void addTransferListener(TransferListener listener) {
        interno.addTransferListener(listener);
    }

    @Override public long open(DataSpec dataSpec) throws IOException {
        // The setting is read on every open, so switching it affects the next request. The
        // IOException reaches the player as a load error for that URI.
        if (store.adBlock() && AdBlock.isAdUrl(dataSpec.uri.toString())) {
            throw new IOException("Anuncio bloqueado: " + dataSpec.uri.getHost());
        }
        return interno.open(dataSpec);
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        return interno.read(buffer, offset, length);
    }

    @Override public Uri getUri() { return interno.getUri(); }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return interno.getResponseHeaders();
    }

    @Override public void close() throws IOException { interno.close(); }
}
