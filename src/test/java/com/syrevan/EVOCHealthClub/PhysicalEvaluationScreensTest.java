package com.syrevan.EVOCHealthClub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrevan.EVOCHealthClub.library.tokenObserver.AccessTokenUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhysicalEvaluationScreensTest extends AppTestBase {

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** As the physical-evaluation list sends it for evaluation 3 of client 1001. */
    private static Intent editIntent() {
        return intent(VirtualGymEditPhyEvalActivity.class)
                .putExtra("numSocio", Integer.valueOf(1001))
                .putExtra("idAvaliacaoFisica", Integer.valueOf(3))
                .putExtra("sex", Integer.valueOf(1))
                .putExtra("obj", "Ganhar massa muscular")
                .putExtra("ati", "Musculação 4x por semana e aulas de grupo")
                .putExtra("notes", "")
                .putExtra("nextDate", "2027-03-10")
                .putExtra("tipoAvaliacaoFisica", Integer.valueOf(1));
    }

    private static void fill(VirtualGymEditPhyEvalActivity editor, int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    private JsonObject evaluation(int id) {
        for (JsonElement e : server.store.getAsJsonArray("physicalEvaluations")) {
            if (e.getAsJsonObject().get("idAvaliacaoFisica").getAsInt() == id) return e.getAsJsonObject();
        }
        return null;
    }

    private int evaluationCount() {
        return server.store.getAsJsonArray("physicalEvaluations").size();
    }

    private VirtualGymEditPhyEvalActivity newEvaluationEditor() {
        return open(VirtualGymEditPhyEvalActivity.class, intent(VirtualGymEditPhyEvalActivity.class)
                .putExtra("numSocio", Integer.valueOf(1004)).putExtra("sex", (Integer) null).putExtra("new", "new"));
    }

    private void saveNewEvaluation(VirtualGymEditPhyEvalActivity editor) throws InterruptedException {
        fill(editor, R.id.editTextObj, "Correr 21 km em 2 horas");
        fill(editor, R.id.editTextAti, "Corrida 3x por semana");
        fill(editor, R.id.editTextNotes, "Tendinite no joelho esquerdo");
        fill(editor, R.id.editTextNextDate, "2027-03-17");
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        JsonObject saved = evaluation(6);
        assertNotNull(saved);
        assertEquals(1004, saved.get("numSocio").getAsInt());
        assertEquals(7, saved.get("fk_numFuncionario").getAsInt());
        assertEquals("Correr 21 km em 2 horas", saved.get("observacoes").getAsString());
        assertEquals("Corrida 3x por semana", saved.get("recomendacoes").getAsString());
        assertEquals("Tendinite no joelho esquerdo", saved.get("notas").getAsString());
        assertEquals("2027-03-17", saved.get("proximaAvaliacao").getAsString());
    }

    @Test
    public void aNewEvaluationIsAddedToTheClientsEvaluations() throws Exception {
        login();
        VirtualGymEditPhyEvalActivity editor = newEvaluationEditor();
        assertEquals("Nova avaliação física", editor.getSupportActionBar().getTitle().toString());
        saveNewEvaluation(editor);
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheEvaluationStillSaved() throws Exception {
        login();
        server.expireTokens();
        AccessTokenUtilities.maxRequest = 0;
        saveNewEvaluation(newEvaluationEditor());
    }

    @Test
    public void editingChangesTheSameEvaluation() throws Exception {
        login();
        VirtualGymEditPhyEvalActivity editor = open(VirtualGymEditPhyEvalActivity.class,
                editIntent().putExtra("dataAvaliacao", "2026-12-10 09:30:00"));
        assertEquals("Avaliação de 2026-12-10 09:30:00", ((TextView) editor.findViewById(R.id.textViewDataAvaliacao)).getText().toString());
        assertEquals("Ganhar massa muscular", ((EditText) editor.findViewById(R.id.editTextObj)).getText().toString());
        assertEquals("2027-03-10", ((EditText) editor.findViewById(R.id.editTextNextDate)).getText().toString());

        fill(editor, R.id.editTextNotes, "Ombro direito sensível");
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        assertEquals(5, evaluationCount());
        assertEquals("Ombro direito sensível", evaluation(3).get("notas").getAsString());
        assertEquals("Ganhar massa muscular", evaluation(3).get("observacoes").getAsString());
    }

    @Test
    public void aNewEvaluationFromAnOldOneKeepsTheOldOne() throws Exception {
        login();
        VirtualGymEditPhyEvalActivity editor = open(VirtualGymEditPhyEvalActivity.class,
                editIntent().putExtra("newFromOld", "newFromOld"));
        assertEquals("Nova avaliação física", editor.getSupportActionBar().getTitle().toString());
        fill(editor, R.id.editTextNextDate, "2027-06-10");
        editor.findViewById(R.id.buttonSave).performClick();
        waitFor(editor::isFinishing);
        assertEquals(6, evaluationCount());
        assertEquals("Ganhar massa muscular", evaluation(6).get("observacoes").getAsString());
        assertEquals("2027-06-10", evaluation(6).get("proximaAvaliacao").getAsString());
        assertEquals("2027-03-10", evaluation(3).get("proximaAvaliacao").getAsString());
    }

    @Test
    public void anEmptyObjectiveOrABadDateIsRefused() throws Exception {
        login();
        VirtualGymEditPhyEvalActivity editor = newEvaluationEditor();
        editor.findViewById(R.id.buttonSave).performClick();
        assertNotNull(((EditText) editor.findViewById(R.id.editTextObj)).getError());

        fill(editor, R.id.editTextObj, "Perder peso");
        fill(editor, R.id.editTextNextDate, "17/03/2027");
        editor.findViewById(R.id.buttonSave).performClick();
        assertNotNull(((EditText) editor.findViewById(R.id.editTextNextDate)).getError());
        assertFalse(editor.isFinishing());
        assertEquals(5, evaluationCount());
    }

    private static EditText answer(LinearLayout perguntas, String question) {
        for (int i = 0; i < perguntas.getChildCount(); i += 2) {
            if (((TextView) perguntas.getChildAt(i)).getText().toString().equals(question)) return (EditText) perguntas.getChildAt(i + 1);
        }
        return null;
    }

    /** The member's one stored answer to the question. */
    private String savedAnswer(int numSocio, int idPergunta) {
        String found = null;
        for (JsonElement e : server.store.getAsJsonArray("anamnesisAnswers")) {
            JsonObject answer = e.getAsJsonObject();
            if (answer.get("fk_numSocio").getAsInt() == numSocio && answer.get("fk_idPergunta").getAsInt() == idPergunta) {
                assertNull(found);
                found = answer.get("resposta").getAsString();
            }
        }
        return found;
    }

    @Test
    public void theAnamnesisFormLoadsTheAnswersAndSavesThem() throws Exception {
        login();
        VirtualGymFichaAnamneseActivity ficha = open(VirtualGymFichaAnamneseActivity.class,
                intent(VirtualGymFichaAnamneseActivity.class).putExtra("numSocio", "1001").putExtra("sex", "M")
                        .putExtra("age", "38").putExtra("title", R.string.VirtualGymListUsersActivity_4));
        LinearLayout perguntas = ficha.findViewById(R.id.linearLayoutPerguntas);
        waitFor(() -> perguntas.getChildCount() > 0);
        assertEquals("Ficha de anamnese", ficha.getSupportActionBar().getTitle().toString());
        assertEquals("Cliente n.º 1001 · Sexo: M · Idade: 38 anos", ((TextView) ficha.findViewById(R.id.textViewCliente)).getText().toString());
        assertEquals(8, perguntas.getChildCount());
        assertNull(answer(perguntas, "Estás grávida?"));
        assertEquals("Entorse no tornozelo em 2022", answer(perguntas, "Tiveste alguma lesão ou cirurgia?").getText().toString());

        answer(perguntas, "Tomas alguma medicação?").setText("Ibuprofeno");
        answer(perguntas, "Fumas?").setText("Sim, 5 por dia");
        ficha.findViewById(R.id.buttonSave).performClick();
        waitFor(ficha::isFinishing);

        assertEquals("Ibuprofeno", savedAnswer(1001, 2));
        assertEquals("Sim, 5 por dia", savedAnswer(1001, 4));
        assertEquals("Entorse no tornozelo em 2022", savedAnswer(1001, 3));
    }

    @Test
    public void theEvolutionScreenShowsEachMeasureByDate() throws Exception {
        login();
        VirtualGymPhysicalCondictionData evolucao = open(VirtualGymPhysicalCondictionData.class,
                intent(VirtualGymPhysicalCondictionData.class).putExtra("numSocio", Integer.valueOf(1001)));
        ListView list = evolucao.findViewById(R.id.listViewCondicaoFisica);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Peso (kg)\n2026-03-09: 84.2\n2026-06-15: 81.0\n2026-12-10: 79.6", list.getAdapter().getItem(0));
        assertEquals("Perímetro da cintura (cm)\n2026-03-09: 96\n2026-06-15: 92", list.getAdapter().getItem(2));
        assertEquals(View.GONE, evolucao.findViewById(R.id.textViewSemDados).getVisibility());

        VirtualGymPhysicalCondictionData semDados = open(VirtualGymPhysicalCondictionData.class,
                intent(VirtualGymPhysicalCondictionData.class).putExtra("numSocio", Integer.valueOf(1003)));
        ListView empty = semDados.findViewById(R.id.listViewCondicaoFisica);
        waitFor(() -> empty.getAdapter() != null);
        assertEquals(View.VISIBLE, semDados.findViewById(R.id.textViewSemDados).getVisibility());
    }

    @Test
    public void compareImagesOpensOnTheOldestAndNewestImage() throws Exception {
        login();
        VirtualGymCompareImages compare = open(VirtualGymCompareImages.class,
                intent(VirtualGymCompareImages.class).putExtra("numSocio", Integer.valueOf(1001)));
        Spinner spinner1 = compare.findViewById(R.id.spinnerImagem1);
        waitFor(() -> spinner1.getAdapter() != null);
        TextView legenda1 = compare.findViewById(R.id.textViewImagem1);
        TextView legenda2 = compare.findViewById(R.id.textViewImagem2);
        assertEquals(3, spinner1.getAdapter().getCount());
        assertEquals("2026-03-09 - Frente", legenda1.getText().toString());
        assertEquals("2026-12-10 - Frente", legenda2.getText().toString());

        spinner1.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2026-06-15 - Frente", legenda1.getText().toString());
    }

    @Test
    public void compareImagesSaysWhenThereAreNotTwoImages() throws Exception {
        login();
        open(VirtualGymCompareImages.class, intent(VirtualGymCompareImages.class).putExtra("numSocio", Integer.valueOf(1002)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("O cliente precisa de ter pelo menos duas imagens corporais para as comparar.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
