package br.com.selretec.coletor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;

import br.com.selretec.coletor.classes.Ambiente;
import br.com.selretec.coletor.loja.LojaPRO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Principal started as a launcher does, and the page's part played through the Android object. */
public class Tela {

    public final Principal act;
    public final WebView web;
    public final Principal.WebViewInterface android;

    public Tela() throws InterruptedException {
        Ambiente.isPRO = false;
        Ambiente.isLicencaOK = false;
        // o usuário permite o acesso ao armazenamento
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        act = Robolectric.buildActivity(Principal.class).setup().get();
        web = act.findViewById(R.id.webTelas);
        android = (Principal.WebViewInterface) shadowOf(web).getJavascriptInterface("Android");
        Thread.sleep(3200); // a thread de onCreate espera 3 s antes de escrever na página
        idle();
    }

    /** A fresh Tela with the store answering paid. */
    public static Tela pro() throws InterruptedException {
        LojaPRO.setComprado(true);
        try {
            return new Tela();
        } finally {
            LojaPRO.setComprado(false);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public String pagina() {
        return web.getUrl();
    }

    /** Loads a page as the WebView does when a link or Java opens it. */
    public void abrir(String pagina) {
        web.loadUrl("file:///android_asset/" + pagina);
    }

    /** What the last script wrote into the element's innerHTML, or null. */
    public String html(String id) {
        String marca = "document.getElementById('" + id + "').innerHTML = '";
        List<String> scripts = scripts();
        for (int i = scripts.size() - 1; i >= 0; i--) {
            int p = scripts.get(i).indexOf(marca);
            if (p >= 0) {
                String s = scripts.get(i).substring(p + marca.length());
                return s.substring(0, s.lastIndexOf("';})()"));
            }
        }
        return null;
    }

    /** Whether some script that the page runs holds the text (the WebView decodes the URL's % escapes). */
    public boolean scriptCom(String trecho) {
        for (String s : scripts()) if (Uri.decode(s).contains(trecho)) return true;
        return false;
    }

    private List<String> scripts() {
        return ((ShadowWebViewTela) Shadow.extract(web)).scripts;
    }

    public static AlertDialog dialogo() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Clicks a button of the latest dialog and runs what it posted. */
    public static void clicar(int botao) {
        dialogo().getButton(botao).performClick();
        idle();
    }

    public static void confirmar() {
        clicar(DialogInterface.BUTTON_POSITIVE);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public int coletaAtual() {
        return PreferenceManager.getDefaultSharedPreferences(act).getInt("ColetaAtual", 0);
    }

    /** Creates a collection through the new-collection page, as the user does. */
    public int novaColeta(String descricao) {
        android.NovaColeta();
        idle();
        android.SalvaColeta(descricao, "Ana", "");
        idle();
        return coletaAtual();
    }

    /** Reads codes into the collection in progress from the readings page. */
    public void registrar(String... codigos) {
        abrir("registros.html");
        for (String c : codigos) {
            android.RegistrarLeitura(c);
            idle();
        }
    }

    /** The text field of the latest edit dialog. */
    public static EditText campo() {
        ScrollView scroll = (ScrollView) shadowOf(dialogo()).getView();
        return (EditText) ((ViewGroup) scroll.getChildAt(0)).getChildAt(1);
    }

    /** The Barcode Scanner app, another program, installed for ZXing's SCAN intent. */
    public void instalarLeitor() throws Exception {
        ComponentName leitor = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        ShadowPackageManager pm = shadowOf(act.getPackageManager());
        pm.addActivityIfNotPresent(leitor);
        IntentFilter filtro = new IntentFilter("com.google.zxing.client.android.SCAN");
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(leitor, filtro);
    }

    /** The scanner, started by the app, hands the code back. */
    public void ler(String codigo) {
        idle();
        ShadowActivity.IntentForResult scan = shadowOf(act).getNextStartedActivityForResult();
        if (!"com.google.zxing.client.android.SCAN".equals(scan.intent.getAction())) throw new AssertionError(scan.intent);
        shadowOf(act).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", codigo));
        idle();
    }
}
