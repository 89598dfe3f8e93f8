/*
 * Drives the collection screens through the t.android calls that the HTML pages make. Each test
 * then checks the page URL, the last toast, the stored current collection and the HTML written
 * into page elements. Dialogs are answered with confirmar/clicar, and their text field is filled
 * through campo(). Stored data is read back directly through ObjColetas and ObjColetasRegistros.
 * The numbers passed to AjustaQtd, RenameProduto and ApagaRegistro are reading codes, which count
 * up from 1 across all collections.
 */
package br.com.selretec.coletor;

import static br.com.selretec.coletor.Tela.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import br.com.selretec.coletor.datasets.ObjColetas;
import br.com.selretec.coletor.datasets.ObjColetasRegistros;
import br.com.selretec.coletor.registros.RegColetas;
import br.com.selretec.coletor.registros.RegColetasRegistros;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Collections and their readings, each job run from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ColetasTest {

    /**
     * NovaColeta first opens new.html. Each SalvaColeta saves the entered values and goes back to
     * index.html. After two saves the current collection is code 2, and CarregaColetaAtual writes
     * "2 - Loja 2" into divColetas.
     */
    @Test
    public void novaColetaFicaEmAndamento() throws Exception {
        Tela t = new Tela();
        t.android.NovaColeta();
        idle();
        assertEquals("file:///android_asset/new.html", t.pagina());

        t.android.SalvaColeta("Depósito", "Ana", "");
        idle();
        t.android.NovaColeta();
        idle();
        t.android.SalvaColeta("Loja 2", "Rui", "fundos");
        idle();

        assertEquals("Nova coleta criada!", toast());
        assertEquals("file:///android_asset/index.html", t.pagina());
        assertEquals(2, t.coletaAtual());
        t.android.CarregaColetaAtual();
        idle();
        assertEquals("<b>Coleta em andamento:</b><br>2 - Loja 2", t.html("divColetas"));
    }

    /**
     * Three collections are made and collection 1 is set to status "E". The list must show the
     * newest first. The colour #66CCFF goes on collection 3, the last one created, and #99CC33
     * goes on collection 1, the one set to "E".
     */
    @Test
    public void listaColetasMaisNovaPrimeiroComCores() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Primeira");
        t.novaColeta("Segunda");
        t.novaColeta("Terceira");
        ObjColetas o = new ObjColetas(t.act, true, false);
        RegColetas r = o.getByCodigo(1);
        r.setStatus("E");
        o.execUpdate(r);

        t.android.AbreListaColetas();
        idle();
        assertEquals("file:///android_asset/coletas.html", t.pagina());
        t.android.ListarColetas();
        idle();

        String lista = t.html("divListaColetas");
        assertTrue(lista.indexOf("Terceira") < lista.indexOf("Segunda"));
        assertTrue(lista.indexOf("Segunda") < lista.indexOf("Primeira"));
        assertTrue(lista.contains("bgcolor=\"#66CCFF\">      <span style=\"text-align: center;\">3<"));
        assertTrue(lista.contains("bgcolor=\"#99CC33\">      <span style=\"text-align: center;\">1<"));
    }

    @Test
    public void listaVaziaLimpaColetaAtual() throws Exception {
        Tela t = new Tela();
        // Stores a current collection code of 7 under the "ColetaAtual" preference key while no
        // collections exist.
        PreferenceManager.getDefaultSharedPreferences(t.act).edit().putInt("ColetaAtual", 7).commit();

        t.abrir("coletas.html");
        t.android.ListarColetas();
        idle();

        assertTrue(t.html("divListaColetas").contains("Nenhuma coleta registrada."));
        // Listing an empty table resets the stale code 7 to 0.
        assertEquals(0, t.coletaAtual());
    }

    /**
     * Collection 2 is current when collection 1 is opened. Visualizar shows collection 1's
     * readings in ver.html without making it current. Only the confirm button, Selecionar, changes
     * the current collection to 1.
     */
    @Test
    public void detalhesSelecionamEVisualizam() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Antiga");
        t.registrar("111", "222");
        t.novaColeta("Nova");
        t.abrir("coletas.html");

        t.android.AcoesColeta(1);
        assertEquals("Detalhes da coleta", Shadows.shadowOf(dialogo()).getTitle().toString());
        clicar(DialogInterface.BUTTON_NEUTRAL); // Visualizar
        assertEquals("file:///android_asset/ver.html", t.pagina());
        t.android.ListarRegistros();
        idle();
        assertTrue(t.html("divNomeColeta").contains("1 - Antiga"));
        assertTrue(t.html("divListaRegistros").contains("111"));
        assertTrue(t.html("divListaRegistros").contains("222"));

        t.abrir("coletas.html");
        t.android.AcoesColeta(1);
        confirmar(); // Selecionar
        assertEquals(1, t.coletaAtual());
        assertEquals("Alterada coleta em andamento!", toast());
    }

    /**
     * Deleting collection 2, the current one, resets the current code to 0. Its readings are also
     * gone from the readings table.
     */
    @Test
    public void apagarColetaEmAndamento() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Fica");
        t.novaColeta("Sai");
        t.registrar("333", "444");
        t.abrir("coletas.html");

        t.android.ApagaColeta(2);
        confirmar();

        assertEquals(0, t.coletaAtual());
        String lista = t.html("divListaColetas");
        assertTrue(lista.contains("Fica"));
        assertFalse(lista.contains("Sai"));
        ObjColetasRegistros leituras = new ObjColetasRegistros(t.act);
        leituras.getSelectByCodColetaParaLeitura(2);
        assertEquals(0, leituras.getCount());
    }

    /**
     * With no current collection, RetomaColeta stays on index.html and shows a toast. With one, it
     * opens registros.html.
     */
    @Test
    public void retomarColeta() throws Exception {
        Tela t = new Tela();
        t.android.RetomaColeta();
        idle();
        assertEquals("Nenhuma coleta em andamento!", toast());
        assertEquals("file:///android_asset/index.html", t.pagina());

        t.novaColeta("Estoque");
        t.android.RetomaColeta();
        idle();
        assertEquals("file:///android_asset/registros.html", t.pagina());
    }

    /**
     * A repeated barcode adds to the existing reading instead of making a new row. Here
     * 7891000100103 shows 2,000, using three decimals and a comma, and the table holds 2 rows for
     * collection 1.
     */
    @Test
    public void leituraDigitadaSomaNaRepetida() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Estoque");
        t.registrar("7891000100103", "7891000055120", "7891000100103");

        String lista = t.html("divListaRegistros");
        assertTrue(lista.matches(".*7891000100103.*?2,000.*"));
        assertTrue(lista.matches(".*7891000055120.*?1,000.*"));
        ObjColetasRegistros leituras = new ObjColetasRegistros(t.act);
        leituras.getSelectByCodColetaParaLeitura(1);
        assertEquals(2, leituras.getCount());

        RegColetasRegistros nova = new RegColetasRegistros();
        nova.setCodColeta(1);
        nova.setCodBarras("7891000099999");
        leituras.execInsert(nova);
        // After execInsert the record holds its own new row code, 3, which follows the two
        // readings already stored.
        assertEquals(3, nova.getCodigo()); // o código da própria leitura, não o da coleta
        leituras.setAtualizarDados(); // recarregar o mesmo objeto
        assertEquals(3, leituras.getCount());
    }

    /**
     * For a collection with status "E", the readings list has no delete icon. Its quantity link
     * passes 0 instead of a reading code, and calling it only shows the "Coleta finalizada!"
     * toast.
     */
    @Test
    public void coletaExportadaNaoEditaNemApaga() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Fechada");
        t.registrar("555", "666");
        ObjColetas o = new ObjColetas(t.act, true, false);
        RegColetas r = o.getByCodigo(1);
        r.setStatus("E");
        o.execUpdate(r);

        t.android.ListarRegistros();
        idle();
        String lista = t.html("divListaRegistros");
        assertTrue(lista.contains("555") && lista.contains("666"));
        assertFalse(lista.contains("bt_excluir.png"));
        assertTrue(lista.contains("Android.AjustaQtd(0)"));

        t.android.AjustaQtd(0);
        assertEquals("Coleta finalizada!", toast());
    }

    /**
     * An empty quantity is rejected with a toast. "12.5", typed with a dot, is stored and shown as
     * 12,500. Reading 1 (12345) keeps 1,000.
     */
    @Test
    public void ajustarQuantidade() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Estoque");
        t.registrar("12345", "67890");

        t.android.AjustaQtd(2);
        campo().setText("");
        confirmar();
        assertEquals("Nenhuma quantidade informada!", toast());

        t.android.AjustaQtd(2);
        campo().setText("12.5");
        confirmar();
        assertTrue(t.html("divListaRegistros").matches(".*67890.*?12,500.*"));
        assertTrue(t.html("divListaRegistros").matches(".*12345.*?1,000.*"));
    }

    /**
     * Reading 2 is barcode 789 in the second collection. A blank name " " is rejected. A real name
     * changes the product, so collection 1's reading of 789 shows it too, and 456 does not take
     * it. A later reading of 789 in a new collection also starts with that name.
     */
    @Test
    public void renomearProdutoEmTodasAsColetas() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Uma");
        t.registrar("789");
        t.novaColeta("Outra");
        t.registrar("789", "456");

        t.android.RenameProduto(2);
        campo().setText(" ");
        confirmar();
        assertEquals("Nenhuma descrição informada!", toast());

        t.android.RenameProduto(2);
        campo().setText("Café 500g");
        confirmar();
        assertTrue(t.html("divListaRegistros").contains("Café 500g"));

        assertFalse(t.html("divListaRegistros").matches(".*456.*?Café.*"));

        t.android.AcoesColeta(1);
        clicar(DialogInterface.BUTTON_NEUTRAL); // Visualizar
        t.android.ListarRegistros();
        idle();
        assertTrue(t.html("divListaRegistros").contains("Café 500g"));

        t.novaColeta("Terceira"); // leitura nova: o nome vem do cadastro de produtos
        t.registrar("789");
        assertTrue(t.html("divListaRegistros").contains("Café 500g"));
    }

    /**
     * ApagaRegistro(1) removes only reading 1 (10101); reading 2 (20202) stays.
     */
    @Test
    public void apagarLeitura() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Estoque");
        t.registrar("10101", "20202");

        t.android.ApagaRegistro(1);
        confirmar();

        String lista = t.html("divListaRegistros");
        assertFalse(lista.contains("10101"));
        assertTrue(lista.contains("20202"));
    }

    /**
     * The back key depends on where the screen is. From ver.html it returns to coletas.html. With
     * the price-check title it returns to index.html and resets the title to "Coletor de Dados".
     * On index.html it returns true and finishes the activity.
     */
    @Test
    public void voltarConformeAPagina() throws Exception {
        Tela t = new Tela();
        KeyEvent voltar = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        t.abrir("ver.html");
        t.act.onKeyDown(KeyEvent.KEYCODE_BACK, voltar);
        assertEquals("file:///android_asset/coletas.html", t.pagina());

        t.act.setTitle("Consulta de preço");
        t.act.onKeyDown(KeyEvent.KEYCODE_BACK, voltar);
        assertEquals("file:///android_asset/index.html", t.pagina());
        assertEquals("Coletor de Dados", t.act.getTitle().toString());

        assertTrue(t.act.onKeyDown(KeyEvent.KEYCODE_BACK, voltar));
        assertTrue(t.act.isFinishing());
    }

    /**
     * In the read dialog, the negative button is the single read (Avulsa). With no scanner app
     * installed, the next dialog offers to install one.
     */
    @Test
    public void semLeitorOfereceInstalar() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Estoque");
        t.abrir("registros.html");

        t.android.LerCodigo();
        idle();
        assertEquals("Opção de leitura", Shadows.shadowOf(dialogo()).getTitle().toString());
        clicar(DialogInterface.BUTTON_NEGATIVE); // Avulsa

        assertEquals("Install Barcode Scanner?", Shadows.shadowOf(dialogo()).getTitle().toString());
    }

    /**
     * instalarLeitor makes a scanner app available, and t.ler feeds it a result. A single read
     * shows a "Lido:" toast and sends the page a RegistrarLeitura script. The test then calls
     * RegistrarLeitura itself, because no JavaScript runs here. No scanner is started again
     * afterwards.
     */
    @Test
    public void leituraAvulsaPeloLeitor() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Estoque");
        t.abrir("registros.html");
        t.instalarLeitor();

        t.android.LerCodigo();
        idle();
        clicar(DialogInterface.BUTTON_NEGATIVE); // Avulsa
        t.ler("7891234567890");

        assertEquals("Lido: 7891234567890", toast());
        assertTrue(t.scriptCom("Android.RegistrarLeitura('7891234567890')"));
        t.android.RegistrarLeitura("7891234567890"); // o que a página faz com o script
        idle();
        assertTrue(t.html("divListaRegistros").contains("7891234567890"));
        assertNull(Shadows.shadowOf(t.act).getNextStartedActivityForResult());

        // o script chega à página por uma URL javascript:, cujos escapes % o WebView decodifica
        for (String lido : new String[]{"LOTE%20A1", "LOTE\nA2"}) {
            t.android.LerCodigo();
            idle();
            clicar(DialogInterface.BUTTON_NEGATIVE);
            t.ler(lido);
        }
        // The % sequence reaches the script unchanged, while the newline is written as the two
        // characters \n.
        assertTrue(t.scriptCom("Android.RegistrarLeitura('LOTE%20A1')"));
        assertTrue(t.scriptCom("Android.RegistrarLeitura('LOTE\\nA2')"));
    }

    /**
     * Codes are rejected when empty, shorter than 3 characters or longer than 25 characters; the
     * last test code has 26. Each rejection shows its own toast, and none of them reaches the page
     * as a RegistrarLeitura script.
     */
    @Test
    public void leitorRecusaCodigoVazioCurtoOuLongo() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Estoque");
        t.abrir("registros.html");
        t.instalarLeitor();

        String[] codigos = {"", "12", "12345678901234567890123456"};
        String[] avisos = {"Nenhum código lido!", "Código deve ter\nno mínimo 3 caracteres!", "Código deve ter\nno máximo 25 caracteres!"};
        for (int i = 0; i < codigos.length; i++) {
            t.android.LerCodigo();
            idle();
            clicar(DialogInterface.BUTTON_NEGATIVE); // Avulsa
            t.ler(codigos[i]);
            assertEquals(avisos[i], toast());
        }
        assertFalse(t.scriptCom("Android.RegistrarLeitura"));
    }

    /**
     * In sequential mode an accepted code shows "Ler próximo..." and the scanner opens again after
     * a pause, which the sleeps wait out. A rejected code such as "x" ends the sequence, so
     * nothing is started afterwards.
     */
    @Test
    public void leituraSequencialAteRecusaOuVoltar() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Estoque");
        t.abrir("registros.html");
        t.instalarLeitor();
        KeyEvent voltar = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        t.android.LerCodigo();
        idle();
        clicar(DialogInterface.BUTTON_POSITIVE); // Sequencial
        t.ler("1111");
        assertEquals("Ler próximo...", toast());
        Thread.sleep(2600);
        t.ler("2222"); // o leitor abriu de novo
        Thread.sleep(2600);
        t.ler("x"); // recusado: fim da sequência
        Thread.sleep(2600);
        assertNull(Shadows.shadowOf(t.act).getNextStartedActivityForResult());

        t.android.LerCodigo();
        idle();
        clicar(DialogInterface.BUTTON_POSITIVE);
        t.ler("3333");
        // Back during a sequence shows "Leitura cancelada!" and keeps registros.html. The later
        // sleep checks that the scanner is not reopened.
        t.act.onKeyDown(KeyEvent.KEYCODE_BACK, voltar);
        assertEquals("Leitura cancelada!", toast());
        assertEquals("file:///android_asset/registros.html", t.pagina());
        Thread.sleep(2600);
        assertNull(Shadows.shadowOf(t.act).getNextStartedActivityForResult());
    }
}
