/*
 * Runs the app's main screen as one Activity. Its WebView shows HTML pages from the assets folder,
 * and Java code behind a JavaScript bridge named Android does the work those pages ask for. Page
 * scripts call WebViewInterface methods, which read or change ObjColetas and ObjColetasRegistros
 * data and then write the result back into the page by loading javascript: URLs that set innerHTML
 * or field values. The ColetaAtual default preference points at the coleta in progress, while
 * iColetaVer, aCargas and the sequential-scan flag carry state from one bridge call to the next.
 * Barcode scans go out through the ZXing IntentIntegrator and come back in onActivityResult, which
 * puts the code into the page so that the page passes it to RegistrarLeitura or ConsultarPreco.
 * Drawer choices reach onSectionAttached through PlaceholderFragment.onAttach.
 */
package br.com.selretec.coletor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.selretec.coletor.classes.Ambiente;
import br.com.selretec.coletor.classes.Anuncios;
import br.com.selretec.coletor.classes.Funcoes;
import br.com.selretec.coletor.classes.MenuPrincipal;
import br.com.selretec.coletor.datasets.OBJ_Dataset;
import br.com.selretec.coletor.datasets.ObjColetas;
import br.com.selretec.coletor.datasets.ObjColetasRegistros;
import br.com.selretec.coletor.registros.RegColetas;
import br.com.selretec.coletor.registros.RegColetasRegistros;

import com.google.android.gms.ads.AdView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * Hosts the navigation drawer through the NavigationDrawerCallbacks interface and doubles as a
 * View.OnKeyListener whose onKey treats the source view as an EditText. Every page change goes
 * through the single webTelas WebView rather than through separate activities.
 */
public class Principal extends Activity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
                   View.OnKeyListener {

    /**
     * Looked up from the layout in onCreate. onCreateOptionsMenu asks it whether the drawer is
     * open before inflating the action bar menu.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Title that restoreActionBar writes to the action bar. It is set by onSectionAttached,
     * ConsultaPreco and the back-key handler, so whatever those store is what the bar shows after
     * the menu is rebuilt.
     */
    private CharSequence mTitle;
    /**
     * The one WebView that shows every screen. Bridge methods are invoked off the UI thread, so
     * any code that touches this view from them goes through webTelas.post to run on the UI
     * thread.
     */
    private WebView webTelas = null;
    /**
     * Starts as this and is set to this again in onCreate. Dialogs, preferences and datasets in
     * the bridge all use it.
     */
    private Context ctx = this;
    /**
     * Kept so the worker threads in CarregaCarga and the download dialog can call runOnUiThread.
     * setChamaLeitor falls back to this when it is null.
     */
    private Activity act = this;
    /**
     * True while the user has chosen sequential scanning. onActivityResult reopens the scanner
     * after each good read as long as this stays true. A cancelled scan, a code outside 3 to 25
     * characters, or the back key on registros.html sets it to false.
     */
    private boolean bLeituraSequencial = false;
    /**
     * Holds the delay thread that reopens the scanner in sequential mode, so the back-key handler
     * can interrupt it. The thread sets the field to null itself once it has called
     * setChamaLeitor.
     */
    private Thread thLeituraSequencial = null;
    private AdView adview = null;
    /**
     * Code of the coleta picked with Visualizar in AcoesColeta. ListarRegistros uses it in place
     * of ColetaAtual when the current URL contains ver.html, so closed coletas can be browsed
     * without changing the one in progress.
     */
    private int iColetaVer = 0;
    /**
     * Names of the .txt files found by the last CarregaCargas run, in listing order. The page
     * links pass a position in this list to CarregaCarga. The list is cleared and rebuilt on every
     * listing, so an index is only meaningful against the most recent one.
     */
    private ArrayList<String> aCargas = new ArrayList<>();
    /**
     * Set once in onCreate from the WRITE_EXTERNAL_STORAGE check, and taken as true below Android
     * M, where the permission is granted at install. The bridge methods that use storage show a
     * toast when it is false, then continue.
     */
    private boolean bPermissoesArmazenamentoOK = false;

    /**
     * Builds the screen in a fixed order. The layout and drawer come first. Then the WebView is
     * set up with JavaScript and the Android bridge, licence and ad setup run, and the start page
     * loads. A delayed task fills in the version and coleta text, the Ambiente statics are
     * published, and storage permission is checked last.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_principal);

        // Must run after setContentView, because the fragment is declared in act_principal and
        // findFragmentById only finds it once the layout is inflated.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // JavaScript must be enabled for the pages to call the bridge, and for the javascript:
        // URLs used throughout to run. addJavascriptInterface exposes the WebViewInterface
        // instance to page scripts under the global name Android.
        webTelas = (WebView) findViewById(R.id.webTelas);
        webTelas.getSettings().setJavaScriptEnabled(true);
        webTelas.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webTelas.addJavascriptInterface(new WebViewInterface(this), "Android");
        webTelas.getSettings().setLoadWithOverviewMode(true);
        // Draws the WebView in software instead of through the hardware layer.
        webTelas.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webTelas.getSettings().setAllowContentAccess (true);
        webTelas.getSettings().setDomStorageEnabled (true);
        webTelas.getSettings().setDatabaseEnabled (true);
        webTelas.getSettings().setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webTelas.getSettings().setAllowFileAccessFromFileURLs (true);
            webTelas.getSettings().setAllowUniversalAccessFromFileURLs (true);
        }

        webTelas.getSettings().setGeolocationEnabled (true);
        webTelas.getSettings().setSupportMultipleWindows(true);
        webTelas.getSettings().setPluginState(WebSettings.PluginState.ON);
        webTelas.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        // Ambiente.ctx gives static helpers such as Funcoes a context for this activity.
        ctx = this;
        Ambiente.ctx = this;

        Funcoes.setMensagem("Por favor, aguarde...",this);

        // Cleared before the licence check so nothing carries over from an earlier activity
        // instance.
        Ambiente.isLicencaOK = false;

        // The licence check runs only for non-client builds. A client build is then forced to PRO,
        // which skips the ad banner below and, in onSectionAttached and ConsultaPreco, unlocks the
        // carga and price pages instead of proversion.html.
        if(Ambiente.isCliente == false){
            Funcoes.verificaLiberacao(this,this,false,(LinearLayout) findViewById(R.id.container),adview);
        }
        if(Ambiente.isCliente == true)Ambiente.isPRO = true;

        if(Ambiente.isPRO == false){
            //ADS
            Anuncios.addBannerTopo(this,((LinearLayout)findViewById(R.id.container)),adview);
        }

        // Application-wide setting handled by Funcoes.
        Funcoes.setMenuOpcoesSempreOn(getApplicationContext());

        // Start page. The task below and the back-key handler both treat a URL containing
        // index.html as the home screen.
        webTelas.loadUrl("file:///android_asset/index.html");

        // mostra a versao e a coleta em andamento depois que a pagina inicial carregar
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fixed 3000 ms wait that gives index.html time to build spnVersao and
                    // divColetas before scripts write into them. Nothing here waits for the page's
                    // load event.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {}

                // WebView calls must run on the UI thread, so the page update is posted instead of
                // run on this background thread.
                webTelas.post(new Runnable() {
                    public void run() {
                        webTelas.loadUrl("javascript:(function() { document.getElementById('spnVersao').innerHTML = 'Versão "+Funcoes.getVersaoAPP(ctx)+"';})()");

                        // A stored value of 0 means no coleta is in progress. The same convention
                        // is used everywhere ColetaAtual is read.
                        int iColetaAtual = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ColetaAtual", 0);

                        if(iColetaAtual == 0)
                            webTelas.loadUrl("javascript:(function() { document.getElementById('divColetas').innerHTML = '<i>Nenhuma coleta em andamento!</i>';})()");
                        else{
                            ObjColetas oColetas = new ObjColetas(ctx, true, false);

                            RegColetas r = oColetas.getByCodigo(iColetaAtual);

                            // The description passes through textoHtml because it ends up inside a
                            // single-quoted JavaScript string in a javascript: URL. For example, a
                            // description with an apostrophe would otherwise close the string.
                            webTelas.loadUrl("javascript:(function() { document.getElementById('divColetas').innerHTML = '<b>Coleta em andamento:</b><br>" + iColetaAtual + " - " + textoHtml(r.getDescricao()) + "';})()");
                        }
                    }
                });
            }
        }).start();

        // Published after the WebView setup so other classes can reach the activity and its
        // WebView through Ambiente.
        act = this;
        Ambiente.act = this;
        Ambiente.webTelas = this.webTelas;

        // Below Android M storage access is granted at install. From M on it is checked at
        // runtime, and if it is missing a request is made with request code 111.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                bPermissoesArmazenamentoOK = true;
            }
            else {
                // requestPermissions returns at once, and the user's answer arrives later. The
                // flag is set to false here and this method does not revisit it.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);

                bPermissoesArmazenamentoOK = false;
            }
        }
        else bPermissoesArmazenamentoOK = true;

    }

    public class WebViewInterface {
        /**
         * The initializer takes the outer ctx, but the constructor assigns the passed context
         * right after, so that argument is what the dataset objects below receive.
         */
        private Context ctxWeb = ctx;

        WebViewInterface(Context c) {
            ctxWeb = c;
        }

        /**
         * Also used from Java in this class as the short form for showing a long toast.
         */
        @JavascriptInterface
        public void Toast(String sMsg) {
            Toast.makeText(getBaseContext(), sMsg, Toast.LENGTH_LONG).show();
        }

        /**
         * Loads one product file into the database. idx is a position in aCargas built by the last
         * CarregaCargas listing. After a confirmation dialog, a worker thread reads the file under
         * Ambiente.PastaAppSDImp line by line and upserts each valid line by barcode. It then
         * returns to index.html and deletes the file.
         */
        @JavascriptInterface
        public void CarregaCarga(final int idx) {
            if(!bPermissoesArmazenamentoOK)
                Toast.makeText(getBaseContext(), "Sem permissão para acessar armazenamento do dispositivo.", Toast.LENGTH_LONG).show();

            // Dialog content is a padded vertical layout wrapped by Funcoes.ScrollDialogo, the
            // same pattern the quantity and description editors below use.
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

            LinearLayout layEditar = new LinearLayout(ctx);
            layEditar.setOrientation(LinearLayout.VERTICAL);
            layEditar.setPadding(Funcoes.getDPs(10,ctx),0,Funcoes.getDPs(10,ctx),Funcoes.getDPs(10,ctx));

            TextView txtHist = new TextView(ctx);
            txtHist.setPadding(Funcoes.getDPs(3,ctx),Funcoes.getDPs(15,ctx),0,0);
            txtHist.setText("Confirma a carga de produtos pelo arquivo \""+aCargas.get(idx)+"\"?");

            layEditar.addView(txtHist);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                layEditar.setBackgroundColor(getResources().getColor(android.R.color.white));

            // Before Lollipop the layout gets a white background to suit the older dialog theme.
            alert.setView(Funcoes.ScrollDialogo(layEditar,ctx));

            // dialogo
            alert.setIcon(android.R.drawable.ic_menu_upload)
                    .setTitle("Carga de produtos")
                    .setCancelable(true);

            // botao salvar
            alert.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        // Ambiente.act is refreshed before the wait message is shown, which
                        // suggests the Funcoes wait helpers rely on it.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Ambiente.act = act;
                            Funcoes.execMostraMsgAguarde(ctx);

                            // File reading and database writes run off the UI thread. Everything
                            // that touches views from inside it goes through webTelas.post or
                            // act.runOnUiThread.
                            new Thread(new Runnable(){
                                @Override
                                public void run() {
                                    BufferedReader in = null;
                                    try{
                                        in = new BufferedReader(new InputStreamReader(new FileInputStream(Ambiente.PastaAppSDImp + aCargas.get(idx))));

                                        String sInput;

                                        ObjColetasRegistros oRegistros = new ObjColetasRegistros(ctx);

                                        // Each line is parsed on its own, and blank lines or lines
                                        // without a separator are skipped without stopping the
                                        // load.
                                        while ((sInput = in.readLine()) != null) {
                                            String sSeparador = ";";

                                            if(sInput.contains("|")) sSeparador = "\\|";

                                            if(sInput.contains(";") || sInput.contains("|")){
                                                String[] array = sInput.split(sSeparador);

                                                // Fields beyond the third are ignored, and lines
                                                // with fewer than three fields are skipped.
                                                if(array.length >= 3){
                                                    // Barcodes are cut to 25 characters and descriptions
                                                    // to 75. These match the 25-character limit
                                                    // onActivityResult enforces on scans and the
                                                    // 75-character filter in RenameProduto.
                                                    String sCodBarras = Funcoes.LimitarStr(array[0], 25);
                                                    String sDescricao = Funcoes.LimitarStr(array[1], 75);
                                                    // The price goes through strToDoubleVirgula, while
                                                    // quantities entered elsewhere go through
                                                    // strToDouble with a dot separator.
                                                    double dPreco = Funcoes.strToDoubleVirgula(array[2]);

                                                    //inserir
                                                    RegColetasRegistros r = new RegColetasRegistros();

                                                    r.setCodBarras(sCodBarras);
                                                    r.setProduto(sDescricao);
                                                    r.setVlrUnitario(dPreco);

                                                    // The boolean is true here and false in
                                                    // RenameProduto. What it changes is decided inside
                                                    // ObjColetasRegistros.
                                                    oRegistros.execUpdateFromCodBarras(r,true);
                                                }
                                            }
                                        }

                                        // The reader is closed before the file is deleted further
                                        // down.
                                        in.close();

                                        // Returning to index.html from the worker thread has to be
                                        // posted, because loadUrl must run on the UI thread.
                                        webTelas.post(new Runnable() {
                                            public void run() {
                                                webTelas.loadUrl("file:///android_asset/index.html");
                                            }
                                        });

                                        if(act != null)
                                            act.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(ctx, "Carga finalizada!", Toast.LENGTH_LONG).show();
                                                }
                                            });

                                        // The file is deleted only after every line has been read.
                                        // When an exception jumps to the catch block, the file
                                        // stays in the folder and can be loaded again.
                                        File file = new File(Ambiente.PastaAppSDImp + aCargas.get(idx));
                                        file.delete();
                                    }
                                    catch(final Exception e){
                                        // The reader may still be open if the failure happened
                                        // mid-read. Its own close failure is swallowed so the
                                        // error toast still appears.
                                        try{ if(in != null) in.close(); }catch(IOException ez){}
                                        if(act != null)
                                            act.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    Toast.makeText(ctx, "Falha ao ler arquivo!\n\n"+e.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                    }

                                    // Reached on both the success and failure paths, so the wait
                                    // message always comes down.
                                    Funcoes.execFecharAguarde();
                                }
                            }).start();
                        }
                    });

            // The cancel button does nothing beyond closing the dialog.
            alert.setNegativeButton(Ambiente.isIngles?"Cancel":"Cancelar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
            alert.show();
        }

        /**
         * Lists the .txt files in the import folder as a clickable table in divArquivos, showing
         * the folder path in divPasta. It creates the folder if it is missing. The whole job is
         * posted to the UI thread because it finishes with loadUrl calls.
         */
        @JavascriptInterface
        public void CarregaCargas() {
            // Runs on the UI thread, so the permission toast here can use getBaseContext directly.
            webTelas.post(new Runnable() {
                public void run() {
                    if(!bPermissoesArmazenamentoOK)
                        Toast.makeText(getBaseContext(), "Sem permissão para acessar armazenamento do dispositivo.", Toast.LENGTH_LONG).show();

                    // The folder path is encoded like any other text, because it is pasted into a
                    // JavaScript string.
                    webTelas.loadUrl("javascript:(function() { document.getElementById('divPasta').innerHTML = '<b>Pasta: </b>" + textoHtml(Ambiente.PastaAppSDImp) + "';})()");

                    // mkdirs creates the folder if it is missing. Once the user has somewhere to
                    // place files, the empty listing shows the "no files" message.
                    File appDirectory = new File(Ambiente.PastaAppSDImp);
                    if (!appDirectory.exists())
                        appDirectory.mkdirs();

                    File[] listOfFiles = appDirectory.listFiles();
                    // pasta ilegivel (ex.: sem permissao) retorna null
                    if (listOfFiles == null) listOfFiles = new File[0];

                    String sTabela = "";

                    int i = 0;

                    // Cleared before the loop so list positions match the indexes written into the
                    // onclick handlers. A click on an older table therefore points into the new
                    // list.
                    aCargas.clear();

                    for (File file : listOfFiles) {
                        if (file.isFile()) {
                            // Lower-casing with the app locale lets FILE.TXT match as well as
                            // file.txt. Subfolders and other extensions are skipped.
                            if(file.getName().toLowerCase(Funcoes.getLocale()).endsWith(".txt")){
                                // The header row is added lazily on the first match, so an empty
                                // folder leaves sTabela empty and takes the "no files" branch.
                                if(sTabela.isEmpty())
                                    sTabela += "<table cellpadding=\"3\" cellspacing=\"1\" width=\"100%\" bgcolor=\"#CCCCCC\">" +
                                        "  <tr bgcolor=\"#CCCCCC\">" +
                                        "    <td><b>Arquivo</b></td>" +
                                        "<td align=\"center\" width=\"75\"><b>Data</b></td>" +
                                        "  </tr>";

                                // The onclick index is aCargas.size()-1 after this add, which is
                                // exactly this file's position. The first file gets 0, the second
                                // 1, and so on.
                                aCargas.add(file.getName());

                                // i alternates 0, 1, 0, 1, so the first row is white, the second
                                // grey, and so on. The same striping is used in ListarRegistros
                                // and ListarColetas.
                                sTabela += "  <tr" + (i == 1 ? " bgcolor=\"#DFDFDF\"" : " bgcolor=\"#FFFFFF\"") + ">" +
                                    "    <td><a href=\"#a"+aCargas.size()+"\" onclick=\"javascript:Android.CarregaCarga("+(aCargas.size()-1)+");\">" + textoHtml(file.getName()) + "</a></td>" +
                                    "    <td align=\"center\" width=\"75\">" + Funcoes.DataToStr2Casas(new Date(file.lastModified())) + "</td>" +
                                    "  </tr>";

                                // Same toggle as ++i == 2 elsewhere. i can never pass 1 here.
                                if (++i >= 2) i = 0;
                            }
                        }
                    }

                    if(!sTabela.isEmpty()){
                        sTabela += "</table>";

                        // The table markup uses double quotes only. Any single quote left over is
                        // turned into &#39; so it cannot end the JS string.
                        webTelas.loadUrl("javascript:(function() { document.getElementById('divArquivos').innerHTML = '"+(sTabela.replace("'", "&#39;"))+"';})()");
                    }
                    else
                        webTelas.loadUrl("javascript:(function() { document.getElementById('divArquivos').innerHTML = 'Nenhum arquivo com carga de<br>produtos encontrado na pasta.<br><br><a href=\"carga.html\">Verificar novamente.</a>';})()");
                }
            });
        }

        /**
         * Refreshes the version and current-coleta text on the page that calls it. On export.html
         * it also enables or disables the header checkbox and export button according to whether
         * the coleta has any records.
         */
        @JavascriptInterface
        public void CarregaColetaAtual() {
            webTelas.post(new Runnable() {
                public void run() {
                    webTelas.loadUrl("javascript:(function() { document.getElementById('spnVersao').innerHTML = 'Versão "+Funcoes.getVersaoAPP(ctx)+"';})()");

                    // Read inside the posted runnable, so it reflects the preference at the moment
                    // the UI thread runs, not the moment of the bridge call.
                    int iColetaAtual = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ColetaAtual", 0);

                    if(iColetaAtual == 0)
                        webTelas.loadUrl("javascript:(function() { document.getElementById('divColetas').innerHTML = '<i>Nenhuma coleta em andamento!</i>';})()");
                    else{
                        ObjColetas oColetas = new ObjColetas(ctxWeb, true, false);

                        RegColetas r = oColetas.getByCodigo(iColetaAtual);

                        // The record check is done only on export.html, which holds chkCabec and
                        // btnExportaColeta. Other pages skip it.
                        if (webTelas.getUrl().contains("export.html")){
                            ObjColetasRegistros oRegistros = new ObjColetasRegistros(ctxWeb, false, false);
                            oRegistros.getSelectByCodColetaParaLeitura(iColetaAtual);

                            // An empty coleta cannot be exported, so both export controls are
                            // disabled and a toast explains why.
                            if(oRegistros.getCount() == 0){
                                Toast("A coleta não contêm registros!");

                                webTelas.loadUrl("javascript:(function() { document.getElementById('chkCabec').disabled = true;})()");
                                webTelas.loadUrl("javascript:(function() { document.getElementById('btnExportaColeta').disabled = true;})()");
                            }
                            else{
                                webTelas.loadUrl("javascript:(function() { document.getElementById('chkCabec').disabled = false;})()");
                                webTelas.loadUrl("javascript:(function() { document.getElementById('btnExportaColeta').disabled = false;})()");
                            }
                        }

                        webTelas.loadUrl("javascript:(function() { document.getElementById('divColetas').innerHTML = '<b>Coleta em andamento:</b><br>" + iColetaAtual + " - " + textoHtml(r.getDescricao()) + "';})()");
                    }
                }
            });
        }

        /**
         * Closes the current coleta by writing its records to a semicolon-separated .txt file in
         * Ambiente.PastaAppSDExp. It then marks the coleta with status E and clears ColetaAtual.
         * sCabec equal to "1" asks for a header line. Each failure path restores the page and
         * returns before the status change, so a failed export leaves the coleta open.
         */
        @JavascriptInterface
        public void ExportaColeta(String sCabec) {
            if(!bPermissoesArmazenamentoOK)
                Toast.makeText(getBaseContext(), "Sem permissão para acessar armazenamento do dispositivo.", Toast.LENGTH_LONG).show();

            // Read once before the dialog and then captured by the click handler. Changes made to
            // the preference while the dialog is open are not seen.
            int iColetaAtual = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ColetaAtual", 0);

            if(iColetaAtual == 0)
                Toast("Não há coleta em andamento!");
            else {
                new AlertDialog.Builder(ctx)
                        .setMessage("Confirma o fechamento e a exportação da coleta atual?")
                        .setIcon(android.R.drawable.ic_menu_set_as)
                        .setTitle("Exportar")
                        .setCancelable(true)
                        .setPositiveButton("Exportar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Runs on the UI thread because the whole export both
                                        // touches the WebView and shows toasts.
                                        webTelas.post(new Runnable() {
                                            public void run() {
                                                ObjColetas oColetas = new ObjColetas(ctxWeb, true, false);
                                                RegColetas r = oColetas.getByCodigo(iColetaAtual);
                                                // The export is done only while export.html is
                                                // showing. If another page has been loaded by the
                                                // time the user confirms, nothing happens.
                                                if (webTelas.getUrl().contains("export.html")){
                                                    ObjColetasRegistros oRegistros = new ObjColetasRegistros(ctxWeb, false, false);
                                                    oRegistros.getSelectByCodColetaParaLeitura(iColetaAtual);

                                                    // Both controls are disabled before writing so a
                                                    // second tap cannot start a parallel export. Each
                                                    // failure branch below turns them back on.
                                                    webTelas.loadUrl("javascript:(function() { document.getElementById('chkCabec').disabled = true;})()");
                                                    webTelas.loadUrl("javascript:(function() { document.getElementById('btnExportaColeta').disabled = true;})()");

                                                    // With zero records no file is created and the
                                                    // coleta stays open. The else branch below only
                                                    // shows a toast.
                                                    if(oRegistros.getCount() != 0){
                                                        webTelas.loadUrl("javascript:(function() { document.getElementById('divColetas').innerHTML = '<b>Coleta em andamento:</b><br>" + iColetaAtual + " - " + textoHtml(r.getDescricao()) + "<br><br><i>Aguarde...</i>';})()");

                                                        // The export folder is created if it is missing,
                                                        // just before the file is created inside it.
                                                        File appDirectory = new File( Ambiente.PastaAppSDExp );
                                                        if (!appDirectory.exists())appDirectory.mkdirs();

                                                        // The name joins the coleta code, its description
                                                        // with accents removed, the current date and the
                                                        // time with colons turned into hyphens. For example,
                                                        // coleta 7 "Estoque" gives
                                                        // Coleta-7-Estoque-<date>-<time>.txt. Two exports in
                                                        // the same second would get the same name.
                                                        String sNome = "Coleta-"+r.getCodigo()+"-"+Funcoes.removeAcentos(r.getDescricao())+"-"+Funcoes.dateToSQLFormat(Funcoes.getDataAtual())+"-"+Funcoes.getHoraAtual(true).replace(":","-")+".txt";
                                                        File myFile = new File( Ambiente.PastaAppSDExp ,sNome);

                                                        // createNewFile returns false without throwing when
                                                        // the file already exists. Only an exception leads
                                                        // to the failure branch.
                                                        try{
                                                            myFile.createNewFile();
                                                        }
                                                        catch(Exception e){
                                                            Toast("Falha ao gerar arquivo!");

                                                            webTelas.loadUrl("javascript:(function() { document.getElementById('divColetas').innerHTML = '<b>Coleta em andamento:</b><br>"+iColetaAtual+" - "+textoHtml(r.getDescricao())+"';})()");

                                                            webTelas.loadUrl("javascript:(function() { document.getElementById('chkCabec').disabled = false;})()");
                                                            webTelas.loadUrl("javascript:(function() { document.getElementById('btnExportaColeta').disabled = false;})()");
                                                            return;
                                                        }

                                                        FileOutputStream fOut;

                                                        // Opening the stream truncates the file if it
                                                        // already has content.
                                                        try{
                                                            fOut = new FileOutputStream(myFile);
                                                        }
                                                        catch(Exception e){
                                                            Toast("Falha ao gerar arquivo!");

                                                            webTelas.loadUrl("javascript:(function() { document.getElementById('divColetas').innerHTML = '<b>Coleta em andamento:</b><br>"+iColetaAtual+" - "+textoHtml(r.getDescricao())+"';})()");

                                                            webTelas.loadUrl("javascript:(function() { document.getElementById('chkCabec').disabled = false;})()");
                                                            webTelas.loadUrl("javascript:(function() { document.getElementById('btnExportaColeta').disabled = false;})()");
                                                            return;
                                                        }

                                                        // Uses the platform default charset, since none is
                                                        // given to OutputStreamWriter.
                                                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

                                                        int i = 0;

                                                        // i counts rows written. It drives both the one-time
                                                        // header and the flush after the row whose count
                                                        // equals getCount().
                                                        for(RegColetasRegistros reg : oRegistros.getRegistros()) {
                                                            try {
                                                                // The header goes out once, before the first record,
                                                                // and only when the page passed exactly "1".
                                                                if(i == 0 && sCabec.equals("1"))
                                                                    myOutWriter.append("CodBarras;Qtd;Descricao;\r\n");

                                                                i ++;

                                                                // Each row is barcode;quantity;description; ending
                                                                // with CRLF. Semicolons are removed from the
                                                                // description so it cannot add fields. For example,
                                                                // the product Arroz; 5kg becomes Arroz 5kg.
                                                                myOutWriter.append(reg.getCodBarras() + ";" + Funcoes.formataDecimal3CasasEdit(reg.getQuantidade()) + ";" + (reg.getProduto().replace(";","")) + ";\r\n");
                                                                // o último registro é descarregado aqui, para que uma
                                                                // falha ao gravar o arquivo caia no tratamento abaixo
                                                                if(i == oRegistros.getCount()) myOutWriter.flush();
                                                            }
                                                            catch (Exception e) {
                                                                // On a write error the page and controls are
                                                                // restored, both streams are closed with their own
                                                                // errors ignored, and the method returns before the
                                                                // status is set.
                                                                Toast("Falha ao gerar arquivo!");

                                                                webTelas.loadUrl("javascript:(function() { document.getElementById('divColetas').innerHTML = '<b>Coleta em andamento:</b><br>"+iColetaAtual+" - "+textoHtml(r.getDescricao())+"';})()");

                                                                webTelas.loadUrl("javascript:(function() { document.getElementById('chkCabec').disabled = false;})()");
                                                                webTelas.loadUrl("javascript:(function() { document.getElementById('btnExportaColeta').disabled = false;})()");
                                                                try {
                                                                    myOutWriter.close();
                                                                }
                                                                catch (Exception ez) {}
                                                                try {
                                                                    fOut.close();
                                                                }
                                                                catch (IOException ex) {}
                                                                return;
                                                            }
                                                        }

                                                        // Closing the writer also closes fOut, so the second
                                                        // close below is a no-op in the normal case. Its
                                                        // errors are swallowed in either case.
                                                        try {
                                                            myOutWriter.close();
                                                        }
                                                        catch (Exception e) {}
                                                        try {
                                                            fOut.close();
                                                        }
                                                        catch (IOException e) {}

                                                        // Status E marks the coleta as exported.
                                                        // ListarColetas then paints its code cell green,
                                                        // ListarRegistros hides editing for it, and
                                                        // AcoesColeta offers only viewing.
                                                        r.setStatus("E");
                                                        oColetas.execUpdate(r);

                                                        // With no coleta in progress, index.html and
                                                        // RetomaColeta report that none is open until the
                                                        // user selects or creates one.
                                                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                                                        editor.putInt("ColetaAtual",0);
                                                        editor.commit();

                                                        // The saved path is rendered as a link whose onclick
                                                        // calls Android.AbrirPastaExp.
                                                        webTelas.loadUrl("javascript:(function() { document.getElementById('divColetas').innerHTML = '<b>Coleta em andamento:</b><br>"+iColetaAtual+" - "+textoHtml(r.getDescricao())+"<br><br><b>Arquivo salvo em: </b>"+
                                                                "<a href=\"#\" onclick=\"Android.AbrirPastaExp();\">"+textoHtml(Ambiente.PastaAppSDExp + sNome)+"</a>"+
                                                                "<br><br><i><b>Info: </b>Conecte seu dispositivo ao computador e localize a pasta na memória interna ou no Cartão SD para importar os dados da coleta.</i>';})()");

                                                        webTelas.loadUrl("javascript:(function() { document.getElementById('chkCabec').disabled = true;})()");
                                                        webTelas.loadUrl("javascript:(function() { document.getElementById('btnExportaColeta').disabled = true;})()");

                                                        // The export controls are hidden so the same coleta
                                                        // cannot be exported again from this page.
                                                        webTelas.loadUrl("javascript:(function() { document.getElementById('btnExportaColeta').style.display = 'none';})()");
                                                        webTelas.loadUrl("javascript:(function() { document.getElementById('chkCabec').style.display = 'none';})()");
                                                        webTelas.loadUrl("javascript:(function() { document.getElementById('lblCabec').style.display = 'none';})()");
                                                    }
                                                    else Toast("A coleta não contêm registros!");
                                                }
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton("Cancelar",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        })
                                .show();
            }
        }

        /**
         * Asks the system to open the export folder. The plain path becomes a Uri, the MIME type
         * is resource/folder, and a chooser lets the user pick which installed app handles it.
         */
        @JavascriptInterface
        public void AbrirPastaExp() {
            Uri selectedUri = Uri.parse(Ambiente.PastaAppSDExp);

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(selectedUri, "resource/folder");

            startActivity(Intent.createChooser(intent, "Abrir local do arquivo"));
        }

        /**
         * Opens registros.html only when ColetaAtual is non-zero. Otherwise it shows a toast and
         * the page stays as it is.
         */
        @JavascriptInterface
        public void RetomaColeta() {
            int iColetaAtual = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ColetaAtual", 0);

            if(iColetaAtual == 0)
                Toast("Nenhuma coleta em andamento!");
            else
                webTelas.post(new Runnable() {
                    public void run() {
                        webTelas.loadUrl("file:///android_asset/registros.html");
                    }
                });
        }

        /**
         * Renders the records of one coleta into divListaRegistros. Usually that is ColetaAtual,
         * but on ver.html it is iColetaVer. For closed coletas (status E) the delete column is
         * dropped and the quantity links pass 0, which AjustaQtd answers with a toast instead of
         * an editor.
         */
        @JavascriptInterface
        public void ListarRegistros() {
            webTelas.post(new Runnable() {
                public void run() {
                    int iColetaAtual = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ColetaAtual", 0);
                    // getUrl is read on the UI thread, where the posted runnable runs. That is why
                    // the choice of coleta is made in here.
                    if(webTelas.getUrl().contains("ver.html"))iColetaAtual = iColetaVer;

                    ObjColetas oColetas = new ObjColetas(ctxWeb,true,false);

                    RegColetas rColeta = oColetas.getByCodigo(iColetaAtual);

                    // The description is encoded for the single-quoted JavaScript string. The code
                    // is an integer and needs no encoding.
                    webTelas.loadUrl("javascript:(function() { document.getElementById('divNomeColeta').innerHTML = '<br>"+rColeta.getCodigo()+" - "+textoHtml(rColeta.getDescricao())+"<br><br>';})()");

                    String sColetas = "<p align=\"left\">  <i>Nenhum dado coletado.</i></p>";

                    ObjColetasRegistros oRegistros = new ObjColetasRegistros(ctxWeb, false, false);
                    oRegistros.getSelectByCodColetaParaLeitura(iColetaAtual);

                    // With no records, the default "no data" paragraph is shown in place of the
                    // table.
                    if(oRegistros.getCount()>0){
                        // The header's fourth, blank column appears only for coletas that are not
                        // status E, matching the delete cell each row adds under the same
                        // condition.
                        sColetas = "<br><table cellpadding=\"3\" cellspacing=\"1\" width=\"100%\" bgcolor=\"#CCCCCC\">" +
                            "  <tr bgcolor=\"#CCCCCC\">" +
                            "    <td align=\"center\" width=\"75\">" +
                            "      <span style=\"text-align: center;\"><b>&nbsp;Cód.&nbsp;barras&nbsp;</b></span>" +
                            "    </td>" +
                            "    <td align=\"left\">" +
                            "      <span style=\"text-align: left;\"><b>Produto</b></span>" +
                            "    </td>" +
                            "    <td align=\"right\" width=\"50\">" +
                            "      <span style=\"text-align: right;\"><b>&nbsp;Qtd.</b></span>" +
                            "    </td>" + (rColeta.getStatus().equals("E") ? "" : "    <td align=\"center\" width=\"30\">" +
                            "      <span style=\"text-align: center;\"><b>&nbsp;</b></span>" +
                            "    </td>") +
                            "  </tr>";

                        int i = 0;

                        // Each row links the barcode to RenameProduto, the quantity to AjustaQtd,
                        // and the delete icon to ApagaRegistro, each keyed by the record's codigo.
                        for(RegColetasRegistros r : oRegistros.getRegistros()) {
                            // Data fields pass through textoHtml, while the markup uses only
                            // double quotes. That is what lets the whole table go into the
                            // single-quoted string below unchanged.
                            sColetas += "  <tr" + (i == 1 ? " bgcolor=\"#DFDFDF\"" : " bgcolor=\"#FFFFFF\"") + ">" +
                                "    <td align=\"center\">" +
                                "      <span style=\"text-align: center;\">" +
                                "        <a id=\"a" + r.getCodigo() + "\" href=\"#a"+r.getCodigo()+"\" onclick=\"javascript:Android.RenameProduto(" + r.getCodigo() + ");\">" +
                                "          " + textoHtml(r.getCodBarras()) +
                                "        </a>" +
                                "      </span>" +
                                "    </td>" +
                                "    <td align=\"left\">" +
                                "      <span style=\"text-align: left;\">" + textoHtml(r.getProduto()) + "</span>" +
                                "    </td>" +
                                "    <td align=\"right\">" +
                                "      <span style=\"text-align: right;\">" + (rColeta.getStatus().equals("E")?
                                        "        <a id=\"a" + r.getCodigo() + "\" href=\"#a"+r.getCodigo()+"\" onclick=\"javascript:Android.AjustaQtd(0);\">" :
                                        "        <a id=\"a" + r.getCodigo() + "\" href=\"#a"+r.getCodigo()+"\" onclick=\"javascript:Android.AjustaQtd(" + r.getCodigo() + ");\">")+
                                "          " + Funcoes.formataDecimal3Casas(r.getQuantidade()) +
                                "        </a>" +
                                "      </span>" +
                                "    </td>" + (rColeta.getStatus().equals("E")?"":
                                "    <td align=\"center\" width=\"30\">" +
                                "      <img src=\"bt_excluir.png\" border=\"0\" onclick=\"javascript:Android.ApagaRegistro(" + r.getCodigo() + ");\">" +
                                "    </td>") +
                                "  </tr>";

                            // Flips i between 0 and 1 for row striping.
                            if (++i == 2) i = 0;
                        }

                        sColetas += "</table>";
                    }

                    // sColetas is pasted without further escaping, which relies on the encoding
                    // applied to each field above.
                    webTelas.loadUrl("javascript:(function() { document.getElementById('divListaRegistros').innerHTML = '" + sColetas + "';})()");

                    // Called directly, not through a JavaScript round trip, because the runnable
                    // is already on the UI thread.
                    EscondeTeclado();
                }
            });
        }

        /**
         * Opens a dialog to change one record's quantity. iCodigo is the record codigo from a
         * ListarRegistros link. The value 0 comes from the links of a closed coleta and only
         * produces a toast.
         */
        @JavascriptInterface
        public void AjustaQtd(int iCodigo) {
            if(iCodigo == 0)
                Toast("Coleta finalizada!");
            else{
                AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

                ObjColetasRegistros oRegistros = new ObjColetasRegistros(ctxWeb,false,false);
                // Loads the record straight from the dataset. A null result, such as a record
                // deleted since the list was drawn, ends in an error toast.
                final RegColetasRegistros r = oRegistros.getSelectByCodigo(iCodigo);

                if(r == null)
                    Toast("Falha ao editar registro!");
                else{
                    LinearLayout layEditar = new LinearLayout(ctx);
                    layEditar.setOrientation(LinearLayout.VERTICAL);
                    layEditar.setPadding(Funcoes.getDPs(10,ctx),0,Funcoes.getDPs(10,ctx),Funcoes.getDPs(10,ctx));

                    TextView txtHist = new TextView(ctx);
                    txtHist.setPadding(Funcoes.getDPs(3,ctx),Funcoes.getDPs(15,ctx),0,0);
                    // The description and price lines are added only when present. A price of 0 or
                    // less is left out.
                    txtHist.setText(Html.fromHtml("<b>Item: </b>"+r.getCodBarras()+
                            (r.getProduto().isEmpty()?"":"<br><b>Descrição: </b>"+r.getProduto())+
                            (r.getVlrUnitario() > 0 ? "<br><b>Preço: </b>"+Funcoes.formataDecimal(r.getVlrUnitario()) : "")+
                            "<br><br>Quantidade:"));

                    final EditText edtQtd = new EditText(ctx);

                    // The input accepts digits and a dot only, up to 12 characters. The hint below
                    // tells the user that the dot is the decimal separator.
                    edtQtd.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    edtQtd.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                    edtQtd.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});

                    // Losing or gaining focus reformats the value through setTrataEdtValor, so the
                    // field shows the same three-decimal text that is saved.
                    edtQtd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        public void onFocusChange(View v, boolean hasFocus) {
                            setTrataEdtValor((EditText)v);
                        }
                    });

                    // Handles the keyboard's Done action and hardware Enter the same way: reformat
                    // and report the event as consumed.
                    edtQtd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean isDone = false;

                            // A null event means the action came from the soft keyboard. A
                            // non-null event also lets the Enter key code count as done.
                            if (event == null) {
                                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                                        (actionId == EditorInfo.IME_NULL))
                                    isDone = true;
                            }
                            else {
                                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                                        (actionId == EditorInfo.IME_NULL) ||
                                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                    isDone = true;
                            }

                            if(isDone){
                                if(v != null)
                                    setTrataEdtValor((EditText)v);
                            }

                            // Returning true for done stops further processing of that editor
                            // action. Any other action passes through.
                            return isDone;
                        }
                    });

                    // Enter from the hardware keyboard also reformats the value. Returning false
                    // lets other handlers still see the key.
                    edtQtd.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_ENTER)
                                setTrataEdtValor((EditText)v);

                            // false leaves the key unconsumed.
                            return false;
                        }
                    });

                    layEditar.addView(txtHist);
                    layEditar.addView(edtQtd);

                    TextView txtHist2 = new TextView(ctx);
                    txtHist2.setPadding(0,Funcoes.getDPs(15,ctx),0,0);
                    txtHist2.setText(Html.fromHtml("<i>(decimais separados por ponto)</i>"));
                    layEditar.addView(txtHist2);

                    // The field is prefilled with the current quantity and fully selected, so
                    // typing replaces it instead of appending.
                    edtQtd.setText(Funcoes.formataDecimal3CasasEdit(r.getQuantidade()));
                    edtQtd.selectAll();
                    edtQtd.setSelectAllOnFocus(true);

                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        layEditar.setBackgroundColor(getResources().getColor(android.R.color.white));

                    // dialogo
                    alert.setIcon(android.R.drawable.ic_menu_edit)
                            .setTitle("Editar quantidade")
                            .setCancelable(true);

                    alert.setView(Funcoes.ScrollDialogo(layEditar,ctx));

                    // botao salvar
                    alert.setPositiveButton("Salvar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // A value of 0 or less is rejected with a toast, and the
                                    // dialog closes without saving. An empty field is rejected the
                                    // same way if strToDouble reads it as 0.
                                    if(Funcoes.strToDouble(edtQtd.getText().toString().trim()) <= 0)
                                        Toast("Nenhuma quantidade informada!");
                                    else{
                                        r.setQuantidade(Funcoes.strToDouble(edtQtd.getText().toString().trim()));
                                        // The record is saved first, and then the list is redrawn
                                        // from the database, so the new quantity shows up.
                                        oRegistros.execUpdate(r);
                                        // The "please wait" text is posted first and
                                        // ListarRegistros posts its own runnable afterwards. The
                                        // UI thread runs them in that order, so the placeholder is
                                        // replaced by the fresh table.
                                        webTelas.post(new Runnable() {
                                            public void run() {
                                                String sRegistros = "<p align=\"left\">  <i>Aguarde...</i></p>";
                                                webTelas.loadUrl("javascript:(function() { document.getElementById('divListaRegistros').innerHTML = '" + sRegistros + "';})()");
                                            }
                                        });
                                        // Called as a plain Java method on the same bridge object,
                                        // not through the page.
                                        ListarRegistros();
                                    }
                                }
                            });
                    alert.setNegativeButton(Ambiente.isIngles?"Cancel":"Cancelar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            });
                    alert.show();
                    // Selecting again after show() keeps the text selected once the dialog has
                    // laid out the field.
                    edtQtd.selectAll();
                }
            }
        }

        /**
         * Opens a dialog to edit the description of one record, keyed by its codigo. The save goes
         * through execUpdateFromCodBarras with false, whereas the file load in CarregaCarga passes
         * true.
         */
        @JavascriptInterface
        public void RenameProduto(int iCodigo) {
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

            ObjColetasRegistros oRegistros = new ObjColetasRegistros(ctxWeb,false,false);
            final RegColetasRegistros r = oRegistros.getSelectByCodigo(iCodigo);

            if(r == null)
                Toast("Falha ao editar registro!");
            else{
                LinearLayout layEditar = new LinearLayout(ctx);
                layEditar.setOrientation(LinearLayout.VERTICAL);
                layEditar.setPadding(Funcoes.getDPs(10,ctx),0,Funcoes.getDPs(10,ctx),Funcoes.getDPs(10,ctx));

                TextView txtHist = new TextView(ctx);
                txtHist.setPadding(Funcoes.getDPs(3,ctx),Funcoes.getDPs(15,ctx),0,0);
                txtHist.setText(Html.fromHtml("<b>Item: </b>"+r.getCodBarras()+
                        (r.getVlrUnitario() > 0 ? "<br><b>Preço: </b>"+Funcoes.formataDecimal(r.getVlrUnitario()) : "")+
                        "<br><br>Descrição:"));

                // Sentence-capitalised text input.
                final EditText edtNomeProduto = new EditText(ctx);
                edtNomeProduto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                // Capped at 75 characters, the same length CarregaCarga truncates descriptions to.
                edtNomeProduto.setFilters(new InputFilter[]{new InputFilter.LengthFilter(75)});

                layEditar.addView(txtHist);
                layEditar.addView(edtNomeProduto);

                edtNomeProduto.setText(r.getProduto());
                edtNomeProduto.setSelection(r.getProduto().length());

                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    layEditar.setBackgroundColor(getResources().getColor(android.R.color.white));

                // dialogo
                alert.setIcon(android.R.drawable.ic_menu_edit)
                        .setTitle("Editar produto")
                        .setCancelable(true);

                alert.setView(Funcoes.ScrollDialogo(layEditar,ctx));

                // botao salvar
                alert.setPositiveButton("Salvar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Descriptions made only of spaces count as empty and are refused,
                                // because the text is trimmed before the check.
                                if(edtNomeProduto.getText().toString().trim().isEmpty())
                                    Toast("Nenhuma descrição informada!");
                                else{
                                    r.setProduto(edtNomeProduto.getText().toString().trim());
                                    // Unlike AjustaQtd, which saves by record through execUpdate,
                                    // this goes through the barcode-based update.
                                    oRegistros.execUpdateFromCodBarras(r,false);
                                    webTelas.post(new Runnable() {
                                        public void run() {
                                            String sRegistros = "<p align=\"left\">  <i>Aguarde...</i></p>";
                                            webTelas.loadUrl("javascript:(function() { document.getElementById('divListaRegistros').innerHTML = '" + sRegistros + "';})()");
                                        }
                                    });
                                    ListarRegistros();
                                }
                            }
                        });
                alert.setNegativeButton(Ambiente.isIngles?"Cancel":"Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });
                alert.show();
            }
        }

        /**
         * Asks for confirmation with the item's barcode, description and quantity, then deletes
         * the record. The list is redrawn only when execDelete reports success.
         */
        @JavascriptInterface
        public void ApagaRegistro(int iCodigo) {
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

            ObjColetasRegistros oRegistros = new ObjColetasRegistros(ctxWeb,false,false);
            final RegColetasRegistros r = oRegistros.getSelectByCodigo(iCodigo);

            if(r == null)
                Toast("Falha ao excluir registro!");
            else{
                alert.setMessage(Html.fromHtml("Confirma a exclusão da leitura deste item?<br><br><b>Item: </b>"+r.getCodBarras()+"<br>"+
                        (r.getProduto().isEmpty()?"":"<b>Descrição: </b>"+r.getProduto()+"<br><br>")+
                        "<b>Qtd.: </b>"+Funcoes.formataDecimal3Casas(r.getQuantidade())))
                        .setIcon(android.R.drawable.ic_menu_delete)
                        .setTitle("Excluir item")
                        .setCancelable(true)
                        .setPositiveButton(Ambiente.isIngles?"Delete":"Excluir",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // A false return leaves the list as drawn and shows a
                                        // failure toast.
                                        if(oRegistros.execDelete(r)){
                                            webTelas.post(new Runnable() {
                                                public void run() {
                                                    String sRegistros = "<p align=\"left\">  <i>Aguarde...</i></p>";
                                                    webTelas.loadUrl("javascript:(function() { document.getElementById('divListaRegistros').innerHTML = '" + sRegistros + "';})()");
                                                }
                                            });
                                            ListarRegistros();
                                        }
                                        else
                                            Toast("Falha ao excluir registro!");
                                    }
                                })
                        .setNegativeButton(Ambiente.isIngles?"Cancel":"Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .show();
            }
        }

        /**
         * Looks up one product in the produtos table by barcode and shows its barcode, name and
         * price in divListaPreco. It shows a not-found message otherwise, and in both cases clears
         * the barcode field and hides the keyboard.
         */
        @JavascriptInterface
        public void ConsultarPreco(final String sCodBarras) {
            webTelas.post(new Runnable() {
                public void run() {
                    OBJ_Dataset oRel = new OBJ_Dataset(ctx);

                    // Reads from the produtos table, which LimparLote empties.
                    oRel.InstrucaoSELECT = " SELECT codigo, codbarras, nome, vlrunitario FROM produtos ";
                    // Single quotes are stripped from the code so it stays inside the quoted SQL
                    // literal. For example, 12'3 is searched as 123.
                    oRel.InstrucaoWHERE = " WHERE codbarras = '"+sCodBarras.replace("'","")+"' ";
                    oRel.execQuery("codigo");

                    boolean bTem = false;

                    // bTem is set on the first row, so at most one row is displayed even if
                    // several products share the barcode.
                    while (oRel.leRegistro() && bTem == false) {
                        bTem = true;

                        // This local shadows the method's parameter, so the text shown is the
                        // barcode as stored in the table. Each column read is wrapped on its own,
                        // so a failing column leaves its default instead of dropping the whole
                        // row.
                        String sCodBarras = "";
                        try{
                            sCodBarras = oRel.getString("codbarras");
                        }
                        catch(Exception e){}

                        String sDescricao = "";
                        try{
                            sDescricao = oRel.getString("nome");
                        }
                        catch(Exception e){}

                        double dValor = 0;
                        try{
                            dValor = oRel.getDouble("vlrunitario");
                        }
                        catch(Exception e){}

                        // Null column values become empty strings before encoding. textoHtml would
                        // also map null to empty.
                        if(sCodBarras == null)sCodBarras = "";
                        if(sDescricao == null)sDescricao = "";

                        webTelas.loadUrl("javascript:(function() { document.getElementById('divListaPreco').innerHTML = '<br><b>Cód. barras: </b>"+textoHtml(sCodBarras)+
                            "<br><b>Produto: </b>"+textoHtml(sDescricao)+"<br><br>"+
                            "<b>Preço: </b>"+Funcoes.formataDecimal(dValor)+"';})()");

                        //zerar campo
                        webTelas.loadUrl("javascript:(function() { document.getElementById('edtCodBarras').value = '';})()");
                    }

                    // No row matched. The runnable here is already on the UI thread, so the extra
                    // post only queues the update behind the current one.
                    if(bTem == false){
                        webTelas.post(new Runnable() {
                            public void run() {
                                webTelas.loadUrl("javascript:(function() { document.getElementById('edtCodBarras').value = '';})()");

                                webTelas.loadUrl("javascript:(function() { document.getElementById('divListaPreco').innerHTML = '<br>Produto não encontrado.';})()");
                            }
                        });
                    }
                    // Hides the soft keyboard once the lookup is shown.
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(webTelas.getWindowToken(), 0);
                }
            });
        }

        /**
         * Counts one scan of sCodBarras in the current coleta. An existing record for the barcode
         * gets its quantity raised by 1. Otherwise a new record with quantity 1 is inserted. For
         * example, scanning 7891 twice gives one record with quantity 2, not two records. This
         * runs on the bridge thread, and only the page updates are posted.
         */
        @JavascriptInterface
        public void RegistrarLeitura(String sCodBarras) {
            int iColetaAtual = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ColetaAtual", 0);

            ObjColetasRegistros oRegistros = new ObjColetasRegistros(ctxWeb,false,false);
            // Loads every record of the coleta so getByCodBarras can find a match in memory.
            oRegistros.getSelectByCodColetaParaLeitura(iColetaAtual);

            boolean bTemEsteProduto = false;

            // Starts as a new record with quantity 1. It is replaced by the found record when the
            // barcode already exists.
            RegColetasRegistros r = new RegColetasRegistros();
            r.setCodColeta(iColetaAtual);
            r.setQuantidade(1);
            r.setCodBarras(sCodBarras);

            // The lookup is skipped for an empty coleta, and the new record is inserted as built.
            if(oRegistros.getCount()>0){
                RegColetasRegistros rBusca = oRegistros.getByCodBarras(r.getCodBarras());
                if(rBusca != null){
                    r = rBusca;
                    r.setQuantidade(r.getQuantidade()+1);
                    bTemEsteProduto = true;
                }
            }

            // Insert or update is chosen by whether a matching record was found, so each barcode
            // keeps a single row per coleta.
            if(bTemEsteProduto == false)
                oRegistros.execInsert(r);
            else
                oRegistros.execUpdate(r);

            // The input is cleared and a placeholder shown first. ListarRegistros then queues the
            // full redraw behind it.
            webTelas.post(new Runnable() {
                public void run() {
                    webTelas.loadUrl("javascript:(function() { document.getElementById('edtCodBarras').value = '';})()");
                    webTelas.loadUrl("javascript:(function() { document.getElementById('divListaRegistros').innerHTML = '<br>Aguarde...';})()");
                }
            });
            ListarRegistros();
        }

        /**
         * Starts the camera scanner. On precos.html it always does a single scan. On other pages a
         * dialog lets the user choose sequential scanning, which reopens the scanner after each
         * read, or a single scan.
         */
        @JavascriptInterface
        public void LerCodigo() {
            webTelas.post(new Runnable() {
                public void run() {
                    // getUrl is checked inside the posted runnable because it has to be read on
                    // the UI thread.
                    if(webTelas.getUrl().contains("precos.html")){
                        bLeituraSequencial = false;
                        setChamaLeitor();
                    }
                    else{
                        // The choice sets bLeituraSequencial before the scanner opens, so
                        // onActivityResult knows whether to schedule the next scan.
                        new AlertDialog.Builder(ctx)
                                .setMessage("Deseja ler vários códigos em sequência (sequencial), ou fazer apenas uma leitura avulsa?")
                                .setIcon(android.R.drawable.ic_menu_camera)
                                .setTitle("Opção de leitura")
                                .setCancelable(true)
                                .setPositiveButton("Sequencial",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                bLeituraSequencial = true;
                                                setChamaLeitor();
                                            }
                                        })
                                .setNegativeButton("Avulsa",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                bLeituraSequencial = false;
                                                setChamaLeitor();
                                            }
                                        })
                                .show();
                    }
                }
            });
        }

        /**
         * Just navigates to coletas.html. That page is expected to call ListarColetas to fill its
         * list.
         */
        @JavascriptInterface
        public void AbreListaColetas() {
            webTelas.post(new Runnable() {
                public void run() {
                    webTelas.loadUrl("file:///android_asset/coletas.html");
                }
            });
        }

        /**
         * Renders all coletas into divListaColetas. The code cell is blue for the one in progress
         * and green for exported ones (status E), and the current one takes priority. Descriptions
         * link to AcoesColeta, and the icon links to ApagaColeta.
         */
        @JavascriptInterface
        public void ListarColetas() {
            webTelas.post(new Runnable() {
                public void run() {
                    int iColetaAtual = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ColetaAtual", 0);

                    String sColetas = "<p align=\"left\">  <i>Nenhuma coleta registrada.</i></p>";

                    ObjColetas oColetas = new ObjColetas(ctxWeb,true,false);

                    // When no coleta exists, the else branch clears ColetaAtual so a code left
                    // over from deleted data is not treated as in progress.
                    if(oColetas.getCount()>0){
                        sColetas = "<br><table cellpadding=\"3\" cellspacing=\"1\" width=\"100%\" bgcolor=\"#CCCCCC\">" +
                            "  <tr bgcolor=\"#CCCCCC\">" +
                            "    <td align=\"center\" width=\"40\">" +
                            "      <span style=\"text-align: center;\"><b>&nbsp;Cód.&nbsp;</b></span>" +
                            "    </td>" +
                            "    <td align=\"left\">" +
                            "      <span style=\"text-align: left;\"><b>Coleta</b></span>" +
                            "    </td>" +
                            "    <td align=\"center\" width=\"30\">" +
                            "      <span style=\"text-align: center;\"><b>&nbsp;</b></span>" +
                            "    </td>" +
                            "  </tr>";

                        int i = 0;

                        for(RegColetas r : oColetas.getRegistros()) {
                            // The blue current-coleta colour is tested first, so a coleta that is
                            // both current and status E shows blue.
                            sColetas += "  <tr" + (i == 1 ? " bgcolor=\"#DFDFDF\"" : " bgcolor=\"#FFFFFF\"") + ">" +
                                    "    <td align=\"center\""+(iColetaAtual == r.getCodigo()?" bgcolor=\"#66CCFF\"":(r.getStatus().equals("E")?" bgcolor=\"#99CC33\"":""))+">" +
                                    "      <span style=\"text-align: center;\">" + r.getCodigo() + "</span>" +
                                    "    </td>" +
                                    "    <td align=\"left\">" +
                                    "      <span style=\"text-align: left;\"><a id=\"a"+r.getCodigo()+"\" href=\"#a"+r.getCodigo()+"\" onclick=\"javascript:Android.AcoesColeta(" + r.getCodigo() + ");\">" + textoHtml(r.getDescricao()) + "</a><br><i>Data: " + Funcoes.DataToStr2Casas(r.getData())+"</i></span>" +
                                    "    </td>" +
                                    "    <td align=\"center\" width=\"30\">" +
                                    "      <img src=\"bt_excluir.png\" border=\"0\" onclick=\"javascript:Android.ApagaColeta("+r.getCodigo()+");\">" +
                                    "    </td>" +
                                    "  </tr>";

                            if (++i == 2) i = 0;
                        }

                        sColetas += "</table>";
                    }
                    else{
                        // Resets the pointer to 0 in the same way ApagaColeta and ExportaColeta
                        // do.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                        editor.putInt("ColetaAtual",0);
                        editor.commit();
                    }

                    // The table markup uses double quotes only, and descriptions pass through
                    // textoHtml, so the single-quoted script string holds together.
                    webTelas.loadUrl("javascript:(function() { document.getElementById('divListaColetas').innerHTML = '"+sColetas+"';})()");
                }
            });
        }

        /**
         * After confirmation, deletes every row of the produtos table, the table ConsultarPreco
         * searches. Coleta records are not touched here.
         */
        @JavascriptInterface
        public void LimparLote() {
            new AlertDialog.Builder(ctx)
                    .setMessage("Confirma a limpeza do lote com a carga do cadastro dos produtos para conferência?")
                    .setIcon(android.R.drawable.ic_menu_delete)
                    .setTitle("Limpar lote")
                    .setCancelable(true)
                    .setPositiveButton(Ambiente.isIngles?"Clear":"Limpar tudo",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    OBJ_Dataset dsLimpa = new OBJ_Dataset(ctx);

                                    // No WHERE clause, so every row is removed.
                                    String sqlst = " DELETE FROM produtos; ";

                                    SQLiteStatement ps = dsLimpa.getStatement(sqlst);
                                    // A null statement means getStatement could not prepare the
                                    // SQL. The failure is reported and nothing is run.
                                    if(ps == null)
                                        Toast("Falha ao limpar lote!");
                                    else{
                                        ps.execute();
                                        // The statement is released through the dataset once it
                                        // has run.
                                        dsLimpa.setFechaStatement();
                                        Toast("Lote limpo!");
                                    }
                                }
                            })
                    .setNegativeButton(Ambiente.isIngles?"Cancel":"Cancelar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                    .show();
        }

        /**
         * Deletes one coleta after a confirmation that warns when it is the one in progress. On
         * success it clears ColetaAtual if it pointed at the deleted coleta and redraws the list.
         */
        @JavascriptInterface
        public void ApagaColeta(final int iCodigo) {
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

            ObjColetas oColetas = new ObjColetas(ctxWeb,true,false);
            final RegColetas r = oColetas.getByCodigo(iCodigo);

            if(r == null)
                Toast("Falha ao excluir coleta!");
            else{
                // The warning is added only when the coleta's codigo equals the current
                // ColetaAtual.
                alert.setMessage(Html.fromHtml("Confirma a exclusão desta coleta?<br><br><i><b>Coleta: </b>"+iCodigo+" - "+r.getDescricao()+"</i>"+(r.getCodigo() == PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ColetaAtual", 0)?"<br><br><b>ATENÇÃO! </b>Esta coleta está em andamento!":"")))
                        .setIcon(android.R.drawable.ic_menu_delete)
                        .setTitle("Excluir coleta")
                        .setCancelable(true)
                        .setPositiveButton(Ambiente.isIngles?"Delete":"Excluir",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // On a false return the list is left as is, the preference
                                        // is untouched, and a failure toast appears.
                                        if(oColetas.execDelete(r)){
                                            webTelas.post(new Runnable() {
                                                public void run() {
                                                    String sColetas = "<p align=\"left\">  <i>Aguarde...</i></p>";
                                                    webTelas.loadUrl("javascript:(function() { document.getElementById('divListaColetas').innerHTML = '"+sColetas+"';})()");
                                                }
                                            });

                                            // Cleared before ListarColetas runs, so the redrawn
                                            // list does not mark the deleted code as in progress,
                                            // and other screens stop treating it as open.
                                            if(r.getCodigo() == PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ColetaAtual", 0)){
                                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                                                editor.putInt("ColetaAtual",0);
                                                editor.commit();
                                            }

                                            // ListarColetas posts its work, so it runs after the
                                            // placeholder runnable above and replaces it.
                                            ListarColetas();
                                        }
                                        else
                                            Toast("Falha ao excluir coleta!");
                                    }
                                })
                        .setNegativeButton(Ambiente.isIngles?"Cancel":"Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .show();
            }
        }

        /**
         * Shows a coleta's details and offers actions that depend on its state. The coleta in
         * progress and exported ones (status E) get Fechar and Visualizar. Any other coleta gets
         * Selecionar, Cancelar and Visualizar. Visualizar stores the code in iColetaVer and opens
         * ver.html, whose list ListarRegistros draws from that code.
         */
        @JavascriptInterface
        public void AcoesColeta(final int iCodigo) {
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

            ObjColetas oColetas = new ObjColetas(ctxWeb,true,false);
            final RegColetas r = oColetas.getByCodigo(iCodigo);

            // The status reads as in progress for the current coleta, and as the getStatusExtenso
            // text otherwise. Responsible person and notes show placeholders or are left out when
            // empty.
            alert.setMessage(Html.fromHtml("<b>Coleta: </b>"+iCodigo+" - "+r.getDescricao()+
                    "<br><br><b>Responsável: </b>"+(r.getResponsavel().isEmpty()?"Não informado":r.getResponsavel())+"<br>"+
                    "<b>Data: </b>"+Funcoes.DataToStr2Casas(r.getData())+"<br>"+
                    "<b>Status: </b>"+(r.getCodigo() == PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ColetaAtual", 0)?"Em andamento":r.getStatusExtenso())+(r.getObs().isEmpty()?"":"<br><br><i><b>Obs.:</b><br>"+r.getObs()+"</i>")))
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .setTitle("Detalhes da coleta")
                    .setCancelable(true);

            // Compared against the live preference, so the buttons match whatever coleta is
            // current when the dialog opens.
            if(r.getCodigo() != PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ColetaAtual", 0)){
                // Exported coletas cannot be selected, since selecting one would let readings be
                // added to a coleta whose file was already written.
                if(r.getStatus().equals("E")){
                    alert.setNeutralButton("Fechar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                    });

                    alert.setPositiveButton("Visualizar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    webTelas.post(new Runnable() {
                                        public void run() {
                                            // iColetaVer is set before ver.html loads, so the
                                            // page's call to ListarRegistros finds the right code.
                                            iColetaVer = iCodigo;
                                            webTelas.loadUrl("file:///android_asset/ver.html");
                                        }
                                    });
                                }
                            }
                    );
                }
                else{
                    // Makes this coleta the one in progress. Later readings, RetomaColeta and
                    // exports then use it.
                    alert.setPositiveButton("Selecionar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    webTelas.post(new Runnable() {
                                        public void run() {
                                            String sColetas = "<p align=\"left\">  <i>Aguarde...</i></p>";
                                            webTelas.loadUrl("javascript:(function() { document.getElementById('divListaColetas').innerHTML = '"+sColetas+"';})()");
                                        }
                                    });

                                    // commit writes synchronously, so ListarColetas and any later
                                    // bridge call read the new value.
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                                    editor.putInt("ColetaAtual",r.getCodigo());
                                    editor.commit();

                                    // Redraws the list so the blue marker moves to the new current
                                    // coleta.
                                    ListarColetas();

                                    Toast("Alterada coleta em andamento!");
                                }
                            }
                    );

                    alert.setNegativeButton(Ambiente.isIngles?"Cancel":"Cancelar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {}
                            });

                    // Same Visualizar action as the other two branches, on the neutral button here
                    // because positive and negative are taken.
                    alert.setNeutralButton("Visualizar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    webTelas.post(new Runnable() {
                                        public void run() {
                                            iColetaVer = iCodigo;
                                            webTelas.loadUrl("file:///android_asset/ver.html");
                                        }
                                    });
                                }
                            }
                    );
                }
            }
            else{
                // Branch for the coleta already in progress, which only offers closing or viewing.
                alert.setNeutralButton("Fechar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}
                        });

                alert.setPositiveButton("Visualizar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                webTelas.post(new Runnable() {
                                    public void run() {
                                        iColetaVer = iCodigo;
                                        webTelas.loadUrl("file:///android_asset/ver.html");
                                    }
                                });
                            }
                        }
                );
            }
            alert.show();
        }

        /**
         * Opens the price lookup page, or proversion.html when the app is not PRO, and sets the
         * title in three places. mTitle is set so restoreActionBar keeps the title when the menu
         * is rebuilt.
         */
        @JavascriptInterface
        public void ConsultaPreco() {
            webTelas.post(new Runnable() {
                public void run() {
                    // The PRO check happens on each call, so it follows whatever Ambiente.isPRO
                    // holds at that moment.
                    if(Ambiente.isPRO == false)
                        webTelas.loadUrl("file:///android_asset/proversion.html");
                    else
                        webTelas.loadUrl("file:///android_asset/precos.html");

                    mTitle = "Consulta de preço";
                    setTitle("Consulta de preço");
                    getActionBar().setTitle("Consulta de preço");
                }
            });
        }

        /**
         * Only navigates to new.html. That page collects the fields and then calls SalvaColeta.
         */
        @JavascriptInterface
        public void NovaColeta() {
            webTelas.post(new Runnable() {
                public void run() {
                    webTelas.loadUrl("file:///android_asset/new.html");
                }
            });
        }

        /**
         * Inserts a new coleta from the form fields and, on success, makes it the one in progress
         * and returns to index.html. A failed insert shows nothing and leaves the page unchanged.
         */
        @JavascriptInterface
        public void SalvaColeta(String sDescricao, String sResponsavel, String sObs) {
            RegColetas r = new RegColetas();

            r.setDescricao(sDescricao);
            r.setResponsavel(sResponsavel);
            r.setObs(sObs);

            // Built with the one-argument constructor, unlike the listing methods, which pass two
            // extra flags.
            ObjColetas oColetas = new ObjColetas(ctxWeb);

            if(oColetas.execInsert(r)) {
                Toast("Nova coleta criada!");

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                // Reads r.getCodigo() after execInsert, so the stored ColetaAtual is whatever
                // codigo the insert left on the record.
                editor.putInt("ColetaAtual",r.getCodigo());
                editor.commit();

                webTelas.post(new Runnable() {
                    public void run() {
                        webTelas.loadUrl("file:///android_asset/index.html");
                    }
                });
            }
        }

        /**
         * Shows the soft keyboard for the WebView. This and EscondeTeclado are also callable from
         * page scripts.
         */
        @JavascriptInterface
        public void MostraTeclado() {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(webTelas, 0);
        }

        /**
         * Hides the soft keyboard. ListarRegistros calls it after each redraw.
         */
        @JavascriptInterface
        public void EscondeTeclado() {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(webTelas.getWindowToken(), 0);
        }
    }

    // texto simples para dentro do innerHTML montado numa string javascript
    private static String textoHtml(String s) {
        // Null becomes empty, so callers can pass dataset getters straight in.
        if (s == null) return "";
        // htmlEncode turns <, >, &, " and ' into entities, so a quote in the text cannot close the
        // single-quoted JavaScript string that the result is pasted into. Backslash and % are then
        // entity-encoded as well. A backslash would start a JS escape, and % would be read as a
        // URL escape because the script reaches the page through a javascript: URL. CR and LF
        // become spaces because a line break inside the string literal would end the script with a
        // syntax error. Example: O'Brien 50% becomes O&#39;Brien 50&#37;.
        return TextUtils.htmlEncode(s)
                .replace("\\", "&#92;")
                .replace("%", "&#37;")
                .replace("\r", " ")
                .replace("\n", " ");
    }

    /**
     * Normalises a quantity field. A positive value is reformatted with three decimals and the
     * cursor goes to the end. Zero, negative or unreadable input empties the field, and the soft
     * keyboard is hidden in every case.
     */
    private void setTrataEdtValor(EditText edt){
        // Parsed with strToDouble, the same parser the save button in AjustaQtd uses.
        double dValor = Funcoes.strToDouble(edt.getText().toString());

        if(dValor > 0){
            String sValor = Funcoes.formataDecimal3CasasEdit(dValor);

            // Resets to 0.000 when the formatted value has eight or more characters before the
            // dot. For example, a value formatted as 12345678.500 has its dot at index 8 and is
            // replaced.
            if(sValor.indexOf('.') >= 8)sValor = "0.000";

            edt.setText(sValor);

            try{
                edt.setSelection(sValor.length(), sValor.length()); //o focus fica na posicao informada
            }
            catch(Exception e){} //se nao estiver visivel da erro, entao nem muda o foco
        }
        else
            edt.setText("");

        // Runs after either branch, so confirming the field also dismisses the keyboard.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(edt.getWindowToken(), 0);
    }

    /**
     * Opens the ZXing scanner through IntentIntegrator. Any exception while starting it leads to
     * the dialog that offers to install a scanner app.
     */
    private void setChamaLeitor(){
        try{
            if(act == null) act = this;

            // IntentIntegrator is bound to act, so the scan result comes back to this activity's
            // onActivityResult.
            IntentIntegrator scanIntegrator = new IntentIntegrator(act);

            if(scanIntegrator == null)
                downloadFromMarket(false);
            else
                scanIntegrator.initiateScan();
        }
        catch(Exception e){
            // downloadFromMarket is called with false, so the note about a conflicting scanner is
            // left out.
            downloadFromMarket(false);
        }
    }

    /**
     * Receives scan results. Codes shorter than 3 or longer than 25 characters are rejected and
     * stop sequential mode. A valid code is escaped and handed to the page, which fills
     * edtCodBarras and calls ConsultarPreco on precos.html or RegistrarLeitura elsewhere. In
     * sequential mode, another scan is then scheduled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //retrieve result of scanning - instantiate ZXing object
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // Starts empty, so a result that never sets it is reported as no code read.
        String scanContent = "";

        //check we have a valid result
        if (scanningResult != null) {
            // getContents may be null, which is turned into an empty string just below.
            scanContent = scanningResult.getContents();
        }
        else if(webTelas.getUrl().contains("registros.html")){
            // A null parse result while on registros.html is treated as a cancelled read: the
            // field is cleared and focused, the keyboard hidden, and sequential mode stopped.
            webTelas.post(new Runnable() {
                public void run() {
                    webTelas.loadUrl("javascript:(function() { document.getElementById('edtCodBarras').value = '';document.getElementById('edtCodBarras').focus();})()");
                }
            });

            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(webTelas.getWindowToken(), 0);

            Toast.makeText(getBaseContext(), "Leitura cancelada!", Toast.LENGTH_LONG).show();

            // Stopping here prevents the delay thread from reopening the scanner after a cancel.
            bLeituraSequencial = false;
        }

        // Normalised to a trimmed, non-null string so the length checks below apply to every
        // result.
        if(scanContent == null)scanContent = "";
        scanContent = scanContent.trim();

        // Copied to a final local so the posted runnables can capture it.
        final String sCodLido = scanContent; //do thread

        // An empty code and a code of 1 or 2 characters get different messages. Both clear the
        // field and end sequential mode.
        if(sCodLido.length() < 3){
            if(sCodLido.trim().length() == 0)
                Toast.makeText(getBaseContext(), "Nenhum código lido!", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getBaseContext(), "Código deve ter\nno mínimo 3 caracteres!", Toast.LENGTH_LONG).show();

            // Ends the scan loop so a bad read does not keep reopening the camera.
            bLeituraSequencial = false;

            webTelas.post(new Runnable() {
                public void run() {
                    webTelas.loadUrl("javascript:(function() { document.getElementById('edtCodBarras').value = '';document.getElementById('edtCodBarras').focus();})()");
                }
            });

            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(webTelas.getWindowToken(), 0);
        }
        else if(sCodLido.length() > 25){
            // 25 is the same limit CarregaCarga applies to barcodes from product files.
            Toast.makeText(getBaseContext(), "Código deve ter\nno máximo 25 caracteres!", Toast.LENGTH_LONG).show();

            bLeituraSequencial = false;

            webTelas.post(new Runnable() {
                public void run() {
                    webTelas.loadUrl("javascript:(function() { document.getElementById('edtCodBarras').value = '';document.getElementById('edtCodBarras').focus();})()");
                }
            });

            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(webTelas.getWindowToken(), 0);
        }
        else{
            // codigo escapado para ir dentro de uma string javascript, e o % para a URL javascript:
            final String sCodLidoJs = sCodLido.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\r", "\\r").replace("\n", "\\n").replace("%", "%25");

            // The page is chosen by URL on the main thread at result time. The code is passed
            // through JavaScript rather than to the bridge directly, so the page's field and the
            // bridge call stay in step.
            if(webTelas.getUrl().contains("precos.html")){
                webTelas.post(new Runnable() {
                    public void run() {
                        if(!sCodLido.trim().isEmpty())
                            webTelas.loadUrl("javascript:(function() { document.getElementById('edtCodBarras').value = '" + sCodLidoJs + "';Android.ConsultarPreco('" + sCodLidoJs + "');})()");
                    }
                });
            }
            else{
                webTelas.post(new Runnable() {
                    public void run() {
                        // sCodLidoJs has backslashes doubled first, so the backslashes added for
                        // quotes and line breaks are not doubled again. % becomes %25 because a
                        // javascript: URL is percent-decoded. For example, 12'3 is sent as 12\'3.
                        webTelas.loadUrl("javascript:(function() { document.getElementById('edtCodBarras').value = '" + sCodLidoJs + "';Android.RegistrarLeitura('" + sCodLidoJs + "');})()");
                    }
                });
            }

            // Short confirmation toast with the raw code, shown whichever page receives it.
            Toast.makeText(getBaseContext(), "Lido: " + sCodLido, Toast.LENGTH_SHORT).show();

            // In sequential mode, a background thread waits and then reopens the scanner, so
            // readings keep coming until the user cancels.
            if(bLeituraSequencial) {
                thLeituraSequencial = new Thread(new Runnable() {
                    public void run() {
                        // The flag is checked before and after the 2300 ms sleep. If the back key
                        // or a bad read clears it during the wait, the scanner is not reopened.
                        if (bLeituraSequencial) {
                            try {
                                Thread.sleep(2300);
                            } catch (InterruptedException e) {}

                            if (bLeituraSequencial) {
                                setChamaLeitor();

                                // The thread interrupts itself through the field and then clears
                                // it, so the back-key handler no longer sees a pending scan.
                                if (thLeituraSequencial != null) {
                                    try {
                                        thLeituraSequencial.interrupt();
                                    } catch (Exception e) {
                                    }
                                }
                                thLeituraSequencial = null;
                            }
                        }
                    }
                });

                // Announces the next scan before starting the delay thread.
                if (thLeituraSequencial != null) {
                    if (bLeituraSequencial) Toast.makeText(getBaseContext(), "Ler próximo...", Toast.LENGTH_SHORT).show();
                    try {
                        thLeituraSequencial.start();
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Offers to install the ZXing scanner app. bAvisoOutro adds a note that another installed
     * scanner may be conflicting.
     */
    public void downloadFromMarket(boolean bAvisoOutro) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setMessage("Leitor de código de barras não instalado!\n\nBaixar agora?" + (bAvisoOutro ? "\n\nObs.: se você tiver outro leitor instalado, verifique se não está em conflito." : ""))
                .setIcon(android.R.drawable.ic_menu_manage)
                .setTitle("Leitor não instalado")
                .setCancelable(true)
                .setPositiveButton("Baixar app",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);

                                // Package id of the ZXing Barcode Scanner app on Google Play.
                                String appPKG = "com.google.zxing.client.android";

                                intent.setData(Uri.parse("market://details?id=" + appPKG));

                                // Tries the market: scheme first. If Funcoes.setChamaActivity
                                // reports failure, it retries with the Play web address, and if
                                // that also fails it shows a toast.
                                if(!Funcoes.setChamaActivity(intent,ctx)) {
                                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPKG));

                                    if (!Funcoes.setChamaActivity(intent, ctx)) {
                                        if(act != null)act.runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(ctx, "Falha ao acessar a Google Play!", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        })
                .setNegativeButton(Ambiente.isIngles?"Cancel":"Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Declining leaves scanning unavailable, and a toast explains that
                                // the reading cannot be done.
                                Toast.makeText(getBaseContext(), "Impossível realizar a leitura!", Toast.LENGTH_LONG).show();
                            }
                        }
                 )
                .show();
    }

    /**
     * Each drawer choice swaps in a new PlaceholderFragment numbered position + 1. Its onAttach
     * calls onSectionAttached, which is how the choice reaches the page switch below.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, PlaceholderFragment.newInstance(position + 1))
                .commit();
    }

    /**
     * Chooses the page for a drawer section: 1 is index.html, 2 is the product carga page (or
     * proversion.html when not PRO), and 3 is the export page, which needs a coleta in progress.
     * Section numbers start at 1 because onNavigationDrawerItemSelected adds 1 to the position.
     * The keyboard is hidden first.
     */
    public void onSectionAttached(int number) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(webTelas.getWindowToken(), 0);

        // Numbers outside 1 to 3 match no case, and the current page and title stay as they are.
        switch (number) {
            // Section 1 loads directly, while sections 2 and 3 post their loads to the WebView's
            // queue.
            case 1:
                mTitle = getString(R.string.strNomeApp);

                webTelas.loadUrl("file:///android_asset/index.html");

                break;
            // The PRO check decides whether the carga page or the upsell page loads. The title is
            // set to the carga title in both cases.
            case 2:
                webTelas.post(new Runnable() {
                    public void run() {
                        if(Ambiente.isPRO == false)
                            webTelas.loadUrl("file:///android_asset/proversion.html");
                        else
                            webTelas.loadUrl("file:///android_asset/carga.html");
                    }
                });
                mTitle = getString(R.string.strCargaProdutos);
                break;
            // With no coleta in progress, a toast is shown, and if export.html is open it is
            // replaced by index.html. The title is left unchanged in that case.
            case 3:
                int iColetaAtual = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("ColetaAtual", 0);

                if(iColetaAtual == 0){
                    Toast.makeText(ctx, "Nenhuma coleta em andamento!", Toast.LENGTH_LONG).show();
                    webTelas.post(new Runnable() {
                        public void run() {
                            if(webTelas.getUrl().contains("export.html"))webTelas.loadUrl("file:///android_asset/index.html");
                        }
                    });
                }
                else{
                    webTelas.post(new Runnable() {
                        public void run() {
                            webTelas.loadUrl("file:///android_asset/export.html");
                        }
                    });
                    mTitle = getString(R.string.strExportar);
                }
                break;
        }
    }

    /**
     * Called from onCreateOptionsMenu to put mTitle back on the action bar, so titles set by the
     * bridge survive menu rebuilds.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    /**
     * When the drawer is closed, inflates the PRO or free menu and restores the title. When it is
     * open, defers to the default, which leaves the drawer's own menu in place.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate((Ambiente.isPRO==true?R.menu.principal_pro:R.menu.principal), menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every item is passed to MenuPrincipal.setExecutarMenu together with the container and
     * adview, and then to the default handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MenuPrincipal.setExecutarMenu(item,this,((LinearLayout)findViewById(R.id.container)),adview);

        return super.onOptionsItemSelected(item);
    }

    /**
     * A fragment that only carries its section number and inflates an empty frt_principal view.
     * Its onAttach call is what drives page changes from the drawer.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The section number travels in the arguments Bundle, where onAttach reads it back.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();

            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);

            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {}

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The fragment's view is just this layout. The content the user sees is in the
            // WebView.
            View rootView = inflater.inflate(R.layout.frt_principal, container, false);

            return rootView;
        }

        /**
         * Casts the host to Principal, so this fragment can only be attached to this activity. The
         * page switch runs each time it attaches.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            ((Principal) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    /**
     * Custom back-key behaviour. On index.html the app moves to the back and finishes. On
     * registros.html with sequential scanning active, scanning stops. On ver.html the coleta list
     * opens. Any other page goes home and resets the title. Handled cases return without calling
     * super.onKeyDown, so Activity's default back handling is not triggered from here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any exception, such as getUrl returning null before a page loads, is swallowed and falls
        // through to the default key handling.
        try{
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Home page: moveTaskToBack then finish, and true marks the key as handled.
                if (webTelas.getUrl().contains("index.html")) {
                    moveTaskToBack(true);
                    finish();
                    return true;
                } else if (webTelas.getUrl().contains("registros.html") && (thLeituraSequencial != null || bLeituraSequencial == true)) {
                    // Clearing the flag first means the delay thread, if it wakes, will not reopen
                    // the scanner, even when interrupting it fails.
                    bLeituraSequencial = false;

                    if (thLeituraSequencial != null) {
                        try {
                            thLeituraSequencial.interrupt();
                            Toast.makeText(getBaseContext(), "Leitura cancelada!", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                        }
                    }

                    thLeituraSequencial = null;
                } else if (webTelas.getUrl().contains("ver.html"))
                    webTelas.loadUrl("file:///android_asset/coletas.html");
                else{
                    // Title reset mirrors onSectionAttached case 1, setting mTitle, the activity
                    // title and the action bar together.
                    mTitle = getString(R.string.strNomeApp);

                    setTitle(mTitle);
                    getActionBar().setTitle(mTitle);

                    webTelas.loadUrl("file:///android_asset/index.html");
                }
                // Returned for every back-key case except index.html, skipping super.onKeyDown.
                return false;
            }
        }
        catch(Exception e){}

        // Keys other than back go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The ad view follows the activity lifecycle only when it is not null.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(adview != null)adview.resume();
    }

    @Override
    public void onPause() {
        // Paused before super.onPause, the reverse of the resume order.
        if(adview != null)adview.pause();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Destroyed before super.onDestroy so the ad view is released first.
        if(adview != null)adview.destroy();

        super.onDestroy();
    }

    /**
     * Same Enter handling as the key listener inside AjustaQtd. It casts v to EditText and returns
     * false so the key is not consumed.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER)
            setTrataEdtValor((EditText)v);

        return false;
    }
}
