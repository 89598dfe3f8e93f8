/*
 * Opens drawer sections by clicking the real drawer ListView, and exports the current collection
 * to a text file. Each test checks the page, the toasts, the file contents and the collection
 * state. Tela.pro() gives a screen with the PRO licence on, which changes what section 1 opens.
 */
package br.com.selretec.coletor;

import static br.com.selretec.coletor.Tela.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import br.com.selretec.coletor.classes.Ambiente;
import br.com.selretec.coletor.datasets.ObjColetas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The drawer's sections and the export of the collection in progress. */
@RunWith(RobolectricTestRunner.class)
public class ExportaTest {

    /**
     * Section 2, export, needs a current collection; without one it toasts and stays on
     * index.html. Section 1 opens proversion.html on the free version and carga.html on PRO.
     * Section 0 is home.
     */
    @Test
    public void menuLateralAbreCadaSecao() throws Exception {
        Tela t = new Tela();
        secao(t, 2);
        assertEquals("Nenhuma coleta em andamento!", toast());
        assertEquals("file:///android_asset/index.html", t.pagina());

        secao(t, 1);
        assertEquals("file:///android_asset/proversion.html", t.pagina());
        secao(t, 0);
        assertEquals("file:///android_asset/index.html", t.pagina());

        t.novaColeta("Estoque");
        secao(t, 2);
        assertEquals("file:///android_asset/export.html", t.pagina());

        Tela pro = Tela.pro();
        secao(pro, 1);
        assertEquals("file:///android_asset/carga.html", pro.pagina());
    }

    /**
     * Exports with the header option "1". The file name drops the accents from the collection name
     * and adds a timestamp. Each line is barcode;quantity with a dot and three
     * decimals;description;. The repeated barcode appears once with 2.000. After the export the
     * collection is "E" and the current code is 0.
     */
    @Test
    public void exportaColetaEmAndamento() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Inventário São João");
        t.registrar("7891000100103", "7891000055120", "7891000100103");
        t.android.RenameProduto(1);
        campo().setText("Arroz 5kg");
        confirmar();
        secao(t, 2);
        t.android.CarregaColetaAtual();
        idle();
        // The page's export button is enabled only when the collection has readings.
        assertTrue(t.scriptCom("getElementById('btnExportaColeta').disabled = false"));

        t.android.ExportaColeta("1");
        confirmar();

        String mostrado = t.html("divColetas");
        // The file path is cut from the divColetas link text, from the export folder up to the
        // closing </a>.
        String caminho = mostrado.substring(mostrado.indexOf(Ambiente.PastaAppSDExp), mostrado.indexOf("</a>"));
        assertTrue(caminho.matches(".*/ColetorDados/Coletas/Coleta-1-Inventario Sao Joao-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.txt"));
        String conteudo = new String(Files.readAllBytes(new File(caminho).toPath()), StandardCharsets.UTF_8);
        // With a limit of -1, split keeps the trailing empty string, so 4 counts the header, two
        // readings and the empty piece after the final CRLF.
        List<String> linhas = Arrays.asList(conteudo.split("\r\n", -1)); // uma linha por registro
        assertEquals(4, linhas.size());
        assertEquals("CodBarras;Qtd;Descricao;", linhas.get(0));
        assertTrue(linhas.contains("7891000100103;2.000;Arroz 5kg;"));
        assertTrue(linhas.contains("7891000055120;1.000;;"));
        assertEquals("", linhas.get(3));
        assertEquals("E", new ObjColetas(t.act, true, false).getByCodigo(1).getStatus());
        assertEquals(0, t.coletaAtual());

        // The export folder opens through a chooser Intent that wraps an Intent whose data is
        // Ambiente.PastaAppSDExp.
        t.android.AbrirPastaExp();
        Intent aberto = Shadows.shadowOf(t.act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, aberto.getAction());
        Intent pasta = aberto.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Ambiente.PastaAppSDExp, pasta.getDataString());
    }

    /**
     * ExportaColeta with no current collection only shows a toast. An empty collection disables
     * the export button, and a confirmed export of it changes nothing: the current code stays 1
     * and the status stays "A".
     */
    @Test
    public void exportacaoSemLeiturasOuSemColeta() throws Exception {
        Tela t = new Tela();
        t.android.ExportaColeta("0");
        assertEquals("Não há coleta em andamento!", toast());

        t.novaColeta("Vazia");
        secao(t, 2);
        t.android.CarregaColetaAtual();
        idle();
        assertEquals("A coleta não contêm registros!", toast());
        assertTrue(t.scriptCom("getElementById('btnExportaColeta').disabled = true"));

        t.android.ExportaColeta("0");
        confirmar();
        assertEquals(1, t.coletaAtual());
        assertEquals("A", new ObjColetas(t.act, true, false).getByCodigo(1).getStatus());
    }

    /** Picks a section in the navigation drawer. */
    static void secao(Tela t, int posicao) {
        ListView lista = t.act.findViewById(R.id.navigation_drawer);
        // The position doubles as the item id, and the row view comes from the drawer's own
        // adapter.
        lista.performItemClick(lista.getAdapter().getView(posicao, null, lista), posicao, posicao);
        idle();
    }
}
