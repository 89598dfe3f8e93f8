/*
 * Checks the state Principal starts in, and that a paid PRO licence removes the ad banner from the
 * container layout.
 */
package br.com.selretec.coletor;

import static org.junit.Assert.*;

import android.widget.LinearLayout;

import br.com.selretec.coletor.classes.Ambiente;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: Principal shows the home page with the version and the collection in progress. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Test
    public void iniciaNaTelaInicial() throws Exception {
        Tela t = new Tela();

        // Prints the title, page and written elements to the test output before the assertions.
        System.out.println("Título: " + t.act.getTitle());
        System.out.println("Página: " + t.pagina());
        System.out.println("spnVersao: " + t.html("spnVersao"));
        System.out.println("divColetas: " + t.html("divColetas"));

        assertEquals("Coletor de Dados", t.act.getTitle().toString());
        assertEquals("file:///android_asset/index.html", t.pagina());
        assertEquals("Versão 1.0", t.html("spnVersao"));
        assertEquals("<i>Nenhuma coleta em andamento!</i>", t.html("divColetas"));
        assertFalse(Ambiente.isPRO);
        assertTrue(banner(t));
    }

    /**
     * Tela.pro() starts with the store reporting PRO as bought, so both licence flags are true and
     * no AdView is first in the container.
     */
    @Test
    public void lojaPagaTiraOBanner() throws Exception {
        Tela t = Tela.pro();

        assertTrue(Ambiente.isPRO);
        assertTrue(Ambiente.isLicencaOK);
        assertFalse(banner(t));
    }

    /**
     * True when the first child of the container layout is an AdView.
     */
    private static boolean banner(Tela t) {
        LinearLayout container = t.act.findViewById(R.id.container);
        return container.getChildAt(0) instanceof AdView;
    }
}
