/*
 * Exercises Dados on a live Tela database: backup, restore and clearing, each checked through the
 * collections list page.
 */
package br.com.selretec.coletor;

import static br.com.selretec.coletor.Tela.*;
import static org.junit.Assert.*;

import br.com.selretec.coletor.classes.Ambiente;
import br.com.selretec.coletor.classes.Dados;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Dados' public calls for backup, restore and clearing the database. */
@RunWith(RobolectricTestRunner.class)
public class DadosTest {

    /**
     * The backup goes to bkpdados.sqlite under Ambiente.PastaAppBkpSD. Restoring it drops the
     * collection created after the backup. After setLimparBase, the next new collection gets code
     * 1 again.
     */
    @Test
    public void backupRestauraELimpa() throws Exception {
        Tela t = new Tela();
        t.novaColeta("Antes do backup");
        t.novaColeta("Segunda");

        assertTrue(new Dados(t.act).setBkpDataBase());
        File bkp = new File(Ambiente.PastaAppBkpSD, "bkpdados.sqlite");
        assertTrue(bkp.length() > 0);

        t.novaColeta("Depois do backup");
        assertTrue(new Dados(t.act).setRestoreDataBase(bkp.getPath(), true));
        String lista = coletas(t);
        assertTrue(lista.contains("Antes do backup") && lista.contains("Segunda"));
        assertFalse(lista.contains("Depois do backup"));

        assertTrue(new Dados(t.act).setLimparBase());
        assertTrue(coletas(t).contains("Nenhuma coleta registrada."));
        assertEquals(1, t.novaColeta("Base nova"));
    }

    /**
     * Opens coletas.html, runs its listing and returns the divListaColetas HTML.
     */
    private static String coletas(Tela t) {
        t.abrir("coletas.html");
        t.android.ListarColetas();
        idle();
        return t.html("divListaColetas");
    }
}
