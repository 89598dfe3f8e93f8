/*
 * Reads the HTML assets straight from src/main/assets and checks each page for fixed text. It runs
 * as plain JUnit without Robolectric, so the paths resolve against the working directory of the
 * test run.
 */
package br.com.selretec.coletor;

import static org.junit.Assert.*;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Robolectric runs no JavaScript: this checks that each page holds the elements Java writes into
 * and the Android.* calls its jobs start from.
 */
public class PaginasTest {

    /**
     * Each entry pairs a page with the element ids that Java writes into, and with the Android.*
     * calls the tests drive. The maxlength values on new.html limit the fields sent to
     * SalvaColeta.
     */
    @Test
    public void paginasTemOsElementosEAsChamadas() throws Exception {
        pagina("index.html", "onload=\"Android.CarregaColetaAtual();\"", "id=\"spnVersao\"", "id=\"divColetas\"",
                "Android.NovaColeta()", "Android.RetomaColeta()", "Android.AbreListaColetas()", "Android.ConsultaPreco()");
        pagina("new.html", "Android.SalvaColeta(", "maxlength=\"40\"", "maxlength=\"20\"", "maxlength=\"250\"");
        pagina("coletas.html", "onload=\"Android.ListarColetas();\"", "id=\"divListaColetas\"");
        pagina("registros.html", "onload=\"Android.ListarRegistros();\"", "id=\"divNomeColeta\"", "id=\"divListaRegistros\"",
                "id=\"edtCodBarras\"", "Android.RegistrarLeitura(this.value)", "Android.LerCodigo()");
        pagina("ver.html", "onload=\"Android.ListarRegistros();\"", "id=\"divNomeColeta\"", "id=\"divListaRegistros\"");
        pagina("export.html", "onload=\"Android.CarregaColetaAtual();\"", "id=\"divColetas\"", "id=\"spnVersao\"", "id=\"chkCabec\"",
                "id=\"lblCabec\"", "id=\"btnExportaColeta\"", "Android.ExportaColeta(document.getElementById('chkCabec').checked ? '1' : '0')");
        pagina("carga.html", "onload=\"Android.CarregaCargas();\"", "id=\"divPasta\"", "id=\"divArquivos\"", "Android.LimparLote()");
        pagina("precos.html", "id=\"edtCodBarras\"", "Android.ConsultarPreco(this.value)", "Android.LerCodigo()", "id=\"divListaPreco\"");
        pagina("proversion.html", "Obter PRO");
        pagina("cliversion.html", "versão cliente");
        // The delete icon that the readings list refers to must exist and must not be empty.
        assertTrue(Files.size(Paths.get("src/main/assets/bt_excluir.png")) > 0);
    }

    /**
     * The page name is included in the assertion message, so a failure shows which page lacks
     * which text.
     */
    private static void pagina(String nome, String... trechos) throws Exception {
        String html = new String(Files.readAllBytes(Paths.get("src/main/assets", nome)), StandardCharsets.UTF_8);
        for (String trecho : trechos) assertTrue(nome + ": " + trecho, html.contains(trecho));
    }
}
