/*
 * Starts the app's Android activity: registers TelaPlugin with the Capacitor bridge, then creates
 * a ServidorLocal rooted at the app's files folder and starts it, and onDestroy stops that server
 * before the activity is torn down.
 */
package app.torvotra.tv;

import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;

import java.io.IOException;

/**
 * Abre o app: registra o plugin Tela no Capacitor e sobe o servidor local que entrega os
 * arquivos baixados (pasta de arquivos do app) aos players.
 */
public class MainActivity extends BridgeActivity {

    ServidorLocal servidor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, because the bridge is built there and picks up only
        // the plugins registered so far.
        registerPlugin(TelaPlugin.class);
        super.onCreate(savedInstanceState);
        servidor = new ServidorLocal(getFilesDir());
        try {
            servidor.ligar();
        } catch (IOException e) {
            // sem servidor o app segue, só não toca o que foi baixado
            Log.e(ServidorLocal.TAG, "servidor local não subiu", e);
        }
    }

    @Override
    public void onDestroy() {
        servidor.desligar();
        super.onDestroy();
    }
}
