/*
 * Runs APrincipal under Robolectric as the launcher would, with a shadow adapter switched on and
 * two bonded shadow devices created before each test. Helpers start the activity, tap the
 * Bluetooth item or menu items, press buttons with raw touch events, and read the message text and
 * the bytes written to the shadow socket. The "NynoBlue" preference holds the MAC of the target
 * device, so tests commit it before starting or resuming the screen. Each call to inicia replaces
 * controle and tela, and later helpers act on that newest instance.
 */
package net.solnetor.controlecar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Runs APrincipal as the launcher starts it; Robolectric's Bluetooth shadows stand in for the
 * adapter and the car.
 */
@RunWith(RobolectricTestRunner.class)
public class APrincipalTest {

    /**
     * MACs of the two bonded devices; tests store CARRO as the target, and OUTRO only in the
     * preference-change test.
     */
    static final String CARRO = "00:11:22:33:44:55";
    static final String OUTRO = "66:77:88:99:AA:BB";

    Context ctx;
    BluetoothAdapter adapter;
    SharedPreferences conf;
    ActivityController<APrincipal> controle;
    APrincipal tela;

    @Before
    public void prepara() {
        ctx = RuntimeEnvironment.getApplication();
        conf = PreferenceManager.getDefaultSharedPreferences(ctx);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // These names are what the screen text is expected to show for each MAC, e.g. "Carrinho"
        // for CARRO.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                aparelho(CARRO, "Carrinho"), aparelho(OUTRO, "Outro"))));
    }

    static BluetoothDevice aparelho(String mac, String nome) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(d).setName(nome);
        return d;
    }

    /** Starts the manifest's launcher activity, as the launcher does. */
    void inicia() {
        // Resolving the launch intent through the package manager also checks that the manifest's
        // launcher is APrincipal.
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(APrincipal.class.getName(), i.getComponent().getClassName());
        // setup() takes the activity through create, start and resume; idling the main looper
        // afterwards runs posted work so texto() sees its result.
        controle = Robolectric.buildActivity(APrincipal.class, i).setup();
        tela = controle.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void iniciaConectado() {
        // commit() writes synchronously, so the activity built next already sees the target.
        conf.edit().putString("NynoBlue", CARRO).commit();
        inicia();
        toca(R.id.mBlue);
        assertEquals("Conectado com Carrinho", texto());
    }

    Menu menu() {
        return shadowOf(tela).getOptionsMenu();
    }

    void toca(int item) {
        // mBlue is clicked as a view in the layout; every other id goes through the options menu.
        if (item == R.id.mBlue) {
            tela.findViewById(R.id.mBlue).performClick();
        } else {
            menu().performIdentifierAction(item, 0);
        }
    }

    /** Taps a menu item and starts the activity it asks for. */
    <T extends Activity> T abre(int item, Class<T> classe) {
        toca(item);
        // getNextStartedActivity removes the intent it returns, so a second tap must start a new
        // one.
        Intent i = shadowOf(tela).getNextStartedActivity();
        assertEquals(classe.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(classe, i).setup().get();
    }

    String texto() {
        return ((TextView) tela.findViewById(R.id.MsgTexto)).getText().toString();
    }

    int icone() {
        return shadowOf(menu().findItem(R.id.mBlue).getIcon()).getCreatedFromResId();
    }

    void botoesAtivos(boolean ativos) {
        for (int id : new int[]{R.id.btn_f, R.id.btn_b, R.id.btn_d, R.id.btn_e,
                R.id.checkFarol, R.id.checkFarolMilha, R.id.checkAlerta}) {
            assertEquals(ativos, tela.findViewById(id).isEnabled());
        }
    }

    String enviado() throws Exception {
        // Reading drains the sink, so each call returns only what was sent since the last call,
        // e.g. "FN" and then "BN".
        InputStream sink = shadowOf(tela.ClienteBT).getOutputStreamSink();
        byte[] b = new byte[sink.available()];
        sink.read(b);
        return new String(b);
    }

    void aperta(int id) {
        aperta(id, MotionEvent.ACTION_UP);
    }

    void aperta(int id, int solta) {
        View v = tela.findViewById(id);
        // Press and end share one point; with the default F and N settings, btn_f pressed and
        // released is expected to send "FN".
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, solta, 1, 1, 0));
    }

    @Test
    public void inicio() {
        inicia();
        assertEquals("Frente", ((TextView) tela.findViewById(R.id.btn_f)).getText().toString());
        assertEquals("Alerta", ((TextView) tela.findViewById(R.id.checkAlerta)).getText().toString());
        botoesAtivos(false);
        assertEquals(ctx.getString(R.string.msg_cfg), texto());
        assertNull(shadowOf(tela).getNextStartedActivity());

        conf.edit().putString("NynoBlue", CARRO).commit();
        inicia();
        assertEquals("Conectar em Carrinho", texto());

        shadowOf(adapter).setEnabled(false);
        inicia();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(tela).getNextStartedActivity().getAction());
    }

    @Test
    public void configuracao() {
        inicia();
        Configuracao cfg = abre(R.id.mconfig, Configuracao.class);
        assertNotNull(cfg.findPreference("NynoBlue"));
        // Key and expected default value, in pairs read two at a time by the loop below.
        String[] padroes = {"cfgGo", "F", "cfgRe", "B", "cfgStop", "N", "cfgLD", "D", "cfgLE", "E",
                "cfgCentro", "C", "cfgFa", "O", "cfgMi", "M", "cfgAl", "A"};
        for (int k = 0; k < padroes.length; k += 2) {
            assertEquals(padroes[k + 1], ((EditTextPreference) cfg.findPreference(padroes[k])).getText());
        }

        conf.edit().putString("NynoBlue", OUTRO).commit();
        // Cycles the same instance instead of building a new one, so the changed target must be
        // picked up by restart, start or resume.
        controle.pause().stop().restart().start().resume();
        assertEquals("Conectar em Outro", texto());
    }

    @Test
    public void informacao() {
        inicia();
        ViewGroup conteudo = (ViewGroup) abre(R.id.minfo, informacao.class).findViewById(android.R.id.content);
        // The info layout's first child under the content view is expected to be the text view.
        assertEquals(ctx.getString(R.string.txt_info), ((TextView) conteudo.getChildAt(0)).getText().toString());
    }

    @Test
    public void conectaDesconecta() {
        iniciaConectado();
        botoesAtivos(true);
        assertEquals(R.drawable.ic_blue_on, icone());

        toca(R.id.mBlue);
        botoesAtivos(false);
        assertEquals("Reconectar com Carrinho", texto());
        assertEquals(R.drawable.ic_blue_off, icone());

        // With the adapter off, a fresh connect attempt is expected to fail and leave the controls
        // disabled.
        shadowOf(adapter).setEnabled(false);
        toca(R.id.mBlue);
        assertEquals("Falha ao conectar com Carrinho", texto());
        botoesAtivos(false);
        assertEquals(R.drawable.ic_blue_off, icone());
    }

    @Test
    public void dirige() throws Exception {
        iniciaConectado();
        aperta(R.id.btn_f);
        assertEquals("FN", enviado());
        aperta(R.id.btn_b);
        assertEquals("BN", enviado());
        aperta(R.id.btn_d);
        // Right and left send D or E on press and C (centre) on release.
        assertEquals("DC", enviado());
        aperta(R.id.btn_e);
        assertEquals("EC", enviado());

        // A gesture the system cancels stops or centres the car as a release does.
        aperta(R.id.btn_f, MotionEvent.ACTION_CANCEL);
        aperta(R.id.btn_d, MotionEvent.ACTION_CANCEL);
        // Nothing is read between the two gestures, so both pairs arrive together as "FNDC".
        assertEquals("FNDC", enviado());

        // The new forward letter is expected to apply at once, without restarting the screen.
        conf.edit().putString("cfgGo", "W").commit();
        aperta(R.id.btn_f);
        assertEquals("WN", enviado());
    }

    @Test
    public void farolEAlerta() throws Exception {
        iniciaConectado();
        tela.findViewById(R.id.checkFarol).performClick();
        tela.findViewById(R.id.checkFarolMilha).performClick();
        tela.findViewById(R.id.checkAlerta).performClick();
        assertEquals("OMA", enviado());
    }

    @Test
    public void recebe() throws Exception {
        iniciaConectado();
        for (String msg : new String[]{"ligado", "ok"}) {
            // Input is read off the main thread, so the loop waits up to 50 × 100 ms = 5 s, idling
            // the main looper each time so posted text updates run.
            shadowOf(tela.ClienteBT).getInputStreamFeeder().write(msg.getBytes());
            for (int t = 0; t < 50 && !msg.equals(texto()); t++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(msg, texto());
        }
    }

    @Test
    public void semConexao() {
        inicia();
        // Calling enviar with no open connection is expected to show a toast and send nothing.
        tela.enviar("F");
        assertEquals("Bluetooth não está ativo!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void desativa() {
        inicia();
        // After starting with no stored target, the screen is expected to report isDesativar and
        // the adapter to end up off.
        assertTrue(tela.isDesativar());
        assertFalse(adapter.isEnabled());
    }
}
