package it.dratalio.ticketapp.gruppo1_TK_show;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import it.dratalio.ticketapp.R;
import it.dratalio.ticketapp.Setup;
import it.dratalio.ticketapp.TicketServerRule;
import it.dratalio.ticketapp.oggetti.Categorie2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListaSubCategorieTest {

    @Rule
    public TicketServerRule server = new TicketServerRule();

    @Test
    public void choosingASubCategoryNarrowsTheCategoryPage() throws Exception {
        Setup.getSetup().setTkCitta("Milano");
        Setup.getSetup().setCategoria("ristorazione");
        ListaSubCategorie screen = Robolectric.buildActivity(ListaSubCategorie.class).setup().get();
        ListView list = screen.findViewById(R.id.ListViewDemo);
        Attesa.finche(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("Sushi", ((Categorie2) adapter.getItem(1)).getCategoria2());
        adapter.getView(1, null, list).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ristorazione", next.getStringExtra("categoriaReturn"));
        assertEquals("Sushi", Setup.getSetup().getCategoria2());
    }
}
