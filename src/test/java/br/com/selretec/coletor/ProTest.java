/*
 * Drives the Principal activity under Robolectric through the Tela helper, checking what the app
 * does with and without a paid answer from LojaPRO. Each test builds a fresh Tela, or Tela.pro(),
 * which answers paid only while the activity starts. It calls the page's Android interface methods
 * directly, then runs the main looper with idle() so posted work lands before it checks the
 * WebView URL, the page scripts, the latest toast or the latest dialog. The paid flag is static
 * and shared by all tests, so lojaNaoPaga resets it after each one.
 */
package br.com.selretec.coletor;

import static br.com.selretec.coletor.Tela.*;
import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import br.com.selretec.coletor.classes.Ambiente;
import br.com.selretec.coletor.loja.LojaPRO;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** The PRO licence, the options menu, and the PRO jobs: product import, price lookup, clearing the batch. */
@RunWith(RobolectricTestRunner.class)
public class ProTest {

    /**
     * Runs after every test, failing ones included, so a paid answer set by one test cannot carry
     * into the next.
     */
    @After
    public void lojaNaoPaga() {
        LojaPRO.setComprado(false);
    }

    @Test
    public void semCompraFicaSemPro() throws Exception {
        Tela t = new Tela();
        // Without a purchase the menu offers the get-PRO item, and clicking it makes the store
        // answer unpaid, so a toast appears and Ambiente.isPRO stays false.
        assertNotNull(menu(t).findItem(R.id.menuObterPRO));

        Shadows.shadowOf(t.act).clickMenuItem(R.id.menuObterPRO);
        idle();
        assertEquals("Versão PRO não adquirida na loja.", toast());
        assertFalse(Ambiente.isPRO);

        // Unlicensed, price lookup is refused and the PRO sales page loads instead of precos.html.
        t.android.ConsultaPreco();
        idle();
        assertEquals("file:///android_asset/proversion.html", t.pagina());
    }

    @Test
    public void compraPeloMenuLiberaPro() throws Exception {
        Tela t = new Tela();
        LinearLayout container = t.act.findViewById(R.id.container);
        // Unlicensed, the ad banner is the container's first child, and once PRO is granted it
        // must be gone.
        assertTrue(container.getChildAt(0) instanceof AdView);

        // Set paid only after the activity has started, so the PRO version is granted by the menu
        // click, not at start-up.
        LojaPRO.setComprado(true);
        Shadows.shadowOf(t.act).clickMenuItem(R.id.menuObterPRO);
        idle();

        assertTrue(Ambiente.isPRO);
        assertFalse(container.getChildAt(0) instanceof AdView);
        // menu() rebuilds the menu on each call, so this shows the get-PRO item is dropped after
        // the purchase.
        assertNull(menu(t).findItem(R.id.menuObterPRO));
        t.android.ConsultaPreco();
        idle();
        assertEquals("file:///android_asset/precos.html", t.pagina());
        assertEquals("Consulta de preço", t.act.getTitle().toString());
    }

    @Test
    public void opcoesDoMenu() throws Exception {
        Tela t = new Tela();
        Shadows.shadowOf(t.act).clickMenuItem(R.id.menuIntegracaoERP);
        assertEquals("file:///android_asset/cliversion.html", t.pagina());
        assertEquals("Config. ERP", t.act.getTitle().toString());

        Shadows.shadowOf(t.act).clickMenuItem(R.id.menuIndicar);
        // The share item starts a chooser, and the real send intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent envio = Shadows.shadowOf(t.act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("Conheça o Coletor de Dados. Baixe: http://studio.example/?app=coletor", envio.getStringExtra(Intent.EXTRA_TEXT));

        Shadows.shadowOf(t.act).clickMenuItem(R.id.menuClassificar);
        assertEquals("market://details?id=br.com.selretec.coletor", Shadows.shadowOf(t.act).getNextStartedActivity().getDataString());

        // With checkActivities on, starting an intent that no installed activity resolves fails,
        // so the market: link cannot open and the app reports an error toast.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nenhuma loja instalada
        Shadows.shadowOf(t.act).clickMenuItem(R.id.menuClassificar);
        assertEquals("Não foi possível acessar a Google Play.", toast());

        ComponentName navegador = new ComponentName("navegador", "navegador.Abrir");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // Registering an activity for https VIEW intents lets the rate item fall back to the
        // store's web address.
        Shadows.shadowOf(t.act.getPackageManager()).addActivityIfNotPresent(navegador);
        Shadows.shadowOf(t.act.getPackageManager()).addIntentFilterForActivity(navegador, web);
        Shadows.shadowOf(t.act).clickMenuItem(R.id.menuClassificar);
        assertEquals("https://play.google.com/store/apps/details?id=br.com.selretec.coletor", Shadows.shadowOf(t.act).getNextStartedActivity().getDataString());
    }

    @Test
    public void cargaDeProdutosEConsultaDePreco() throws Exception {
        Tela t = Tela.pro();
        // Two valid lines, one split by ';' and one by '|', then a line with no separator and a
        // line with only two fields; the later lookup of "123" shows the short line is not
        // imported.
        File carga = arquivoDeCarga("produtos.txt",
                "7891234567890;Arroz 5kg;21,90\n7890000000017|Feijão 1kg|8,49\nlinha sem separador\n123;só dois\n");
        t.abrir("carga.html");
        t.android.CarregaCargas();
        idle();
        // The listing writes one link per file into divArquivos, numbered from 0 in listing order.
        assertTrue(t.html("divArquivos").contains("Android.CarregaCarga(0);\">produtos.txt</a>"));

        t.android.CarregaCarga(0);
        // Import asks for confirmation and then works off the main thread, so the test polls for
        // its toast; on success the file is deleted and index.html is shown.
        confirmar();
        esperarToast("Carga finalizada!");
        assertFalse(carga.exists());
        assertEquals("file:///android_asset/index.html", t.pagina());

        t.android.ConsultaPreco();
        idle();
        t.android.ConsultarPreco("7890000000017");
        idle();
        assertEquals("<br><b>Cód. barras: </b>7890000000017<br><b>Produto: </b>Feijão 1kg<br><br><b>Preço: </b>8,49", t.html("divListaPreco"));
        t.android.ConsultarPreco("7891234567890");
        idle();
        assertTrue(t.html("divListaPreco").contains("Arroz 5kg<br><br><b>Preço: </b>21,90"));
        t.android.ConsultarPreco("123");
        idle();
        assertEquals("<br>Produto não encontrado.", t.html("divListaPreco"));
    }

    @Test
    public void cargaSemArquivoOuIlegivel() throws Exception {
        Tela t = Tela.pro();
        // Created and then deleted, so the import folder exists but is empty, and the listing
        // reports no file.
        arquivoDeCarga("sumiu.txt", "1;a;1,00\n").delete();
        t.abrir("carga.html");
        t.android.CarregaCargas();
        idle();
        assertTrue(t.html("divArquivos").startsWith("Nenhum arquivo com carga"));

        File carga = arquivoDeCarga("sumiu.txt", "1;a;1,00\n");
        t.android.CarregaCargas();
        idle();
        carga.delete(); // apagado antes de confirmar
        t.android.CarregaCarga(0);
        confirmar();
        // Index 0 from the earlier listing now names a missing file, so the import ends with the
        // read-error toast.
        esperarToast("Falha ao ler arquivo!");
    }

    @Test
    public void leitorNaConsultaDePrecoEhSempreAvulso() throws Exception {
        Tela t = Tela.pro();
        t.instalarLeitor();
        t.android.ConsultaPreco();
        idle();

        t.android.LerCodigo();
        t.ler("7891234567890"); // sem a pergunta sequencial/avulsa
        assertTrue(t.scriptCom("Android.ConsultarPreco('7891234567890')"));
        assertFalse(t.scriptCom("Android.RegistrarLeitura"));
        // After a pause no scanner has been started again, so the price page does not reopen it by
        // itself.
        Thread.sleep(2600);
        assertNull(Shadows.shadowOf(t.act).getNextStartedActivityForResult());
    }

    @Test
    public void limparLoteMantemColetas() throws Exception {
        Tela t = Tela.pro();
        t.novaColeta("Estoque");
        t.registrar("555");
        t.android.RenameProduto(1); // grava o produto no cadastro
        campo().setText("Sabão");
        confirmar();
        t.abrir("precos.html");
        t.android.ConsultarPreco("555");
        idle();
        assertTrue(t.html("divListaPreco").contains("Sabão"));

        t.abrir("carga.html");
        // Clearing the batch empties the product registry, so "555" is no longer found, but the
        // collection list still shows "Estoque".
        t.android.LimparLote();
        confirmar();
        assertEquals("Lote limpo!", toast());

        t.abrir("precos.html");
        t.android.ConsultarPreco("555");
        idle();
        assertEquals("<br>Produto não encontrado.", t.html("divListaPreco"));
        t.abrir("coletas.html");
        t.android.ListarColetas();
        idle();
        assertTrue(t.html("divListaColetas").contains("Estoque"));
    }

    /** A product file in ColetorDados/Cargas/, the only one there. */
    private static File arquivoDeCarga(String nome, String linhas) throws Exception {
        // Every file already in the import folder is deleted, so the new file is the only one and
        // sits at index 0 of the listing.
        File pasta = new File(Ambiente.PastaAppSDImp);
        pasta.mkdirs();
        for (File f : pasta.listFiles()) f.delete();
        File arquivo = new File(pasta, nome);
        try (FileOutputStream out = new FileOutputStream(arquivo)) {
            out.write(linhas.getBytes(StandardCharsets.UTF_8));
        }
        return arquivo;
    }

    /** The import runs on its own thread: waits for its toast. */
    private static void esperarToast(String inicio) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, running the looper each time so a toast
        // posted by the worker thread appears; the final assert fails if none matched.
        for (int i = 0; i < 100 && (toast() == null || !toast().startsWith(inicio)); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(toast().startsWith(inicio));
    }

    /** The options menu as the window asks the activity for it. */
    private static Menu menu(Tela t) {
        // A PopupMenu only supplies an empty Menu, which onCreateOptionsMenu fills as it fills the
        // window's, so the result reflects the current PRO state.
        Menu menu = new PopupMenu(t.act, t.web).getMenu();
        t.act.onCreateOptionsMenu(menu);
        return menu;
    }
}
