package cl.torvono.smartime;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Peticiones HTTP al servidor de la empresa.
 */
public class HttpRequest {

    /**
     * Envía por POST un texto JSON a una URL en segundo plano y entrega el cuerpo de la respuesta
     * a processFinish en el hilo principal. Se ejecuta con execute(url, json).
     */
    public static class PostTask extends AsyncTask<String, Void, String> {

        public interface AsyncResponse {
            void processFinish(String output);
        }

        private AsyncResponse delegate;

        public PostTask(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                // La propiedad smartime.api (por ejemplo http://127.0.0.1:8089) reemplaza el
                // esquema y el servidor de la URL; la ruta se mantiene.
                String api = System.getProperty("smartime.api");
                if (api != null) {
                    url = new URL(api + url.getFile());
                }
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params[1].getBytes(StandardCharsets.UTF_8));
                }
                InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                connection.disconnect();
                return body.toString("UTF-8");
            } catch (Exception e) {
                System.out.println("Error en la petición a " + params[0] + ": " + e);
                // Un texto vacío no es JSON, así que quien lo recibe lo rechaza al leerlo.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            delegate.processFinish(result);
        }
    }
}
