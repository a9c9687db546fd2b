package br.com.selvotor.ssavteccom;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.data.ButtonIds;
import app.data.ImageIds;
import app.data.TextIds;

public class MainActivity extends Activity implements
		NovaAvaliacaoDialogFragment.NovaAvaliacaoListener,
		QuestaoDialogFragment.QuestaoListener {
	// =========================================================================
	// FIELDS
	// =========================================================================

	private WebView webView;

	String data;

	long codigoPromotor;

	long codigoAvaliacao;

	TextView gradeLabel;

	EditText obsEdit;

	int selectedIndex;

	int itemCount;

	int[] itemIds;

	int currentImage;

	int imageCount;

	MainTabListener tabListener;

	/** Fragments que sabem guardar seu estado em um Bundle. */
	public interface StateProvider {
		/**
		 * Returns null while the fragment has no table yet. Otherwise the bundle uses the same
		 * keys that onCreateView reads back from the "estado" argument.
		 */
		Bundle saveState();
	}

	/**
	 * Rows 0 and 1 are fixed, and row 0 holds the fruit-management toggle. Fruit rows follow, and
	 * the last row shows the grade. Table row i holds fruit i - 2, saved under keys ending in i -
	 * 1.
	 */
	public static class FruitDeliveryFragment extends Fragment implements StateProvider {
		// =========================================================================
		// FIELDS
		// =========================================================================
		View rootView;
		/** Tabela de verificação da qualidade das frutas. */
		TableLayout tableLayout;
		/** Estado da instância. */
		Bundle savedState;
		/** Botão de qualidade da gestão de frutas. */
		ToggleButton fruitToggle;

		/** Se algum item foi alterado. */
		boolean changed = false;

		// =========================================================================
		// FUNCTIONS
		// =========================================================================
		private void setRowState(View v, int state) {
			// The tag is stored as a string because saveState parses it back with
			// Integer.parseInt. 1 marks OK, 0 not OK, and any other value not evaluated.
			v.setTag(String.valueOf(state));

			if (state == 1 || state == 0) {
				v.setBackgroundColor(state == 1 ?
					getResources().getColor(ImageIds.thirdId) :
					getResources().getColor(ImageIds.fourthId));
			} else {
				v.setBackgroundColor(getResources().getColor(ImageIds.secondId));
			}
		}

		@Override
		public Bundle saveState() {
			ViewGroup v = tableLayout;
			if (v == null)
				return null;

			// The bundle is created once and reused, so later calls overwrite the same keys in
			// place. "obs", "img" and "img_cur" are only copied from the arguments and never
			// written here, so they carry over unchanged.
			if (savedState == null) {
				savedState = new Bundle();

				if(getArguments() != null && getArguments().getBundle("estado") != null) {
					savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
					savedState.putString("img", getArguments().getBundle("estado").getString("img"));
					savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
				}
			}

			Bundle b = savedState;
			// j runs one below i so keys start at 1, matching the i + 1 keys read in onCreateView.
			for (int i = 2, l = v.getChildCount() - 1, j = i - 1; i < l; ++i, ++j) {
				TextView title = (TextView)((TableRow)v.getChildAt(i)).getChildAt(0);
				b.putInt("f" + j, Integer.parseInt(title.getTag().toString()));
				b.putString("e" + j, ((EditText)(((TableRow)v.getChildAt(i)).getChildAt(2))).getText().toString());

				int tmp = Integer.parseInt(((ToggleButton)(((TableRow)v.getChildAt(i)).getChildAt(3))).getTag().toString());
				// Tags 1 and 3 are both checked states. Both are stored as 1, so after a restore
				// the next tap moves to 2 rather than 0.
				b.putInt("s" + j, tmp == 3? 1 : tmp);
			}

			b.putBoolean("alterado", changed);
			b.putString("nota", ((TextView)((TableRow)v.getChildAt(v.getChildCount() - 1)).getChildAt(0)).getText().toString());

			// Unlike the row toggles, this tag is stored as is, so a 3 survives a restore.
			b.putInt("gestaoFruta", Integer.parseInt(fruitToggle.getTag().toString()));

			return b;
		}

		public void updateGrade() {
			ViewGroup v = tableLayout;
			if (v == null)
				return;

			// Only tag 2 is left out of the count, and checked rows add to the sum. For example, 3
			// checked of 4 counted gives 3 * 10 / 4 = 7.50. With nothing counted, the int 0 is
			// promoted to float by the conditional, so %.2f still gets a float and shows "Nota:
			// 0.00". String.format uses the default locale, so the decimal separator may be a
			// comma.
			int count = 0, sum = 0;

			// "i < l": não entra na última linha, que contém a nota total
			for (int i = 2, l = v.getChildCount() - 1; i < l; ++i) {
				TextView title = (TextView)((TableRow)v.getChildAt(i)).getChildAt(0);
				ToggleButton res = (ToggleButton)((TableRow)v.getChildAt(i)).getChildAt(3);
				int tag = Integer.parseInt(res.getTag().toString());

				if (tag != 2) {
					// Se o item não é não avaliado, ele está incluso na nota
					++count;
					if (res.isChecked()) {
						// Se ele está OK, ele entra na soma da nota
						++sum;
						setRowState(title, 1);
					} else {
						// Se não, deve-se definir seu estilo como "Não OK"
						setRowState(title, 0);
					}
				} else {
					// Se ele não está avaliado, deve-se definir o estilo como "Não avaliado"
					setRowState(title, 2);
				}
			}

			// Define o valor final
			((TextView)((TableRow)v.getChildAt(v.getChildCount() - 1)).getChildAt(0)).setText(
				String.format("Nota: %.2f",
				count > 0? ((float)sum * 10 / count) : 0)
			);
		}

		// =========================================================================
		// CALLBACKS
		// =========================================================================

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(ButtonIds.ninthButtonId, container, false);
			tableLayout = (TableLayout)rootView.findViewById(TextIds.thirteenthTextId);

			String[] nomes = getArguments() != null? getArguments().getStringArray("frutas") : null;
			int[] quantidade = getArguments() != null? getArguments().getIntArray("entrega") : null;
			Bundle estado = getArguments() != null? getArguments().getBundle("estado") : null;

			// Listener para os toggle buttons
			CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					changed = true;

					// Atualiza o estado do botão, resultando em alguma destas situações:
					// 0 -> 1
					// 1 -> 2
					// 2 -> 3
					// 3 -> 0
					int tag = Integer.parseInt(buttonView.getTag().toString()) + 1;
					ToggleButton b = (ToggleButton)buttonView;

					// Each tap flips isChecked, so odd tags are always the checked states. The off
					// text is what tells tag 2 (not evaluated) apart from tag 0 (NOK).
					if (tag == 2) {
						b.setTextOff("NÃO AVALIADO");
					} else if (tag == 4) {
						b.setTextOff("NOK");
						tag = 0;
					}
					b.setTag(String.valueOf(tag));

					// The grade and the draft are refreshed on every tap, before any other tap can
					// arrive.
					updateGrade();
					((MainActivity)getActivity()).saveDraft();
				}
			};

			// Define o toggle button
			fruitToggle = (ToggleButton)(((TableRow)tableLayout.getChildAt(0)).getChildAt(1));

			// Without a saved state the toggle starts at tag 0, unchecked.
			int tmp = 0;
			if (estado != null) {
				tmp = estado.getInt("gestaoFruta");
				if (tmp == 2)
					fruitToggle.setTextOff("NÃO AVALIADO");
				// setChecked runs before the listener is attached, so restoring does not advance
				// the tag through the cycle. An odd tag means checked.
				fruitToggle.setChecked((tmp & 1) != 0);
			}

			fruitToggle.setTag(String.valueOf(tmp));
			fruitToggle.setOnCheckedChangeListener(l);

			// Inicia o TableLayout
			if (nomes != null) {
				TextWatcher changer = new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						changed = true;
						updateGrade();
						((MainActivity)getActivity()).saveDraft();
					}
				};

				for (int i = 0; i < nomes.length; ++i) {
					// Novos objetos Java
					TableRow newRow;
					TextView newTextView;
					ToggleButton newToggleButton;
					EditText newEdit;

					// Inicia a linha
					newRow = (TableRow)inflater.inflate(ButtonIds.tenthButtonId, tableLayout, false);

					newTextView = (TextView)newRow.getChildAt(0);
					newTextView.setText(nomes[i]);
					// This colour is provisional, because updateGrade at the end recolours every
					// title from the toggle tags.
					setRowState(newTextView, estado != null? estado.getInt("f" + String.valueOf(i + 1), 1) : 0);

					newTextView = (TextView)newRow.getChildAt(1);
					// "entrega" must have at least as many entries as "frutas".
					newTextView.setText(String.valueOf(quantidade[i]));

					newEdit = (EditText)newRow.getChildAt(2);
					newEdit.addTextChangedListener(changer);

					newToggleButton = (ToggleButton)newRow.getChildAt(3);

					tmp = 0;
					if (estado != null) {
						tmp = estado.getInt("s" + String.valueOf(i + 1));
						if (tmp == 2)
							newToggleButton.setTextOff("NÃO AVALIADO");
						newToggleButton.setChecked((tmp & 1) != 0);
					}
					newToggleButton.setTag(String.valueOf(tmp));

					newToggleButton.setOnCheckedChangeListener(l);

					// The watcher is already attached, so restoring the text fires
					// afterTextChanged. That sets changed, recomputes the grade on a partly built
					// table and saves a draft.
					if (estado != null)
						newEdit.setText(estado.getString("e" + String.valueOf(i + 1)));

					// Odd rows get the alternate background.
					if ((i & 1) != 0)
						newRow.setBackgroundColor(getResources().getColor(ImageIds.firstId));

					// Each row is inserted after the two fixed top rows and ahead of the grade
					// row.
					tableLayout.addView(newRow, i + 2);
				}
			}

			if (estado != null) {
				// This must run after the loop, because restoring the edit texts has already set
				// changed to true.
				changed = estado.getBoolean("alterado");
			}

			updateGrade();

			return rootView;
		}
	}

	/**
	 * Row 0 is fixed, fruit rows start at 1, and the grade is the last row. Table row i is saved
	 * as "s" + i, which onCreateView reads back as fruit i - 1 via i + 1.
	 */
	public static class FruitCheckFragment extends Fragment implements StateProvider {
		// =========================================================================
		// FIELDS
		// =========================================================================
		/** Container de toda a tela. */
		View rootView;
		/** Tabela de verificação da qualidade das frutas. */
		TableLayout tableLayout;
		/** Estado da instância. */
		Bundle savedState;

		/** Se algum item foi alterado. */
		boolean changed = false;

		// =========================================================================
		// FUNCTIONS
		// =========================================================================

		@Override
		public Bundle saveState() {
			ViewGroup v = tableLayout;
			if (v == null)
				return null;

			if (savedState == null) {
				savedState = new Bundle();

				if(getArguments() != null && getArguments().getBundle("estado") != null) {
					savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
					savedState.putString("img", getArguments().getBundle("estado").getString("img"));
					savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
				}
			}

			Bundle b = savedState;
			// The loop walks from the row above the grade row down to row 1, skipping the fixed
			// first row.
			for (int i = v.getChildCount() - 2; i >= 1; --i) {
				ToggleButton res = (ToggleButton)((TableRow)v.getChildAt(i)).getChildAt(1);
				int tmp = Integer.parseInt(res.getTag().toString());
				// Both checked tags, 1 and 3, are stored as 1.
				b.putInt("s" + String.valueOf(i), tmp == 3? 1 : tmp);
			}

			b.putBoolean("alterado", changed);
			b.putString("nota", ((TextView)((TableRow)v.getChildAt(v.getChildCount() - 1)).getChildAt(0)).getText().toString());

			return b;
		}

		public void updateGrade() {
			ViewGroup v = tableLayout;
			if (v == null)
				return;

			// Unlike the other tabs, with no evaluated row the grade reads "Não avaliado" instead
			// of a number. For example, 2 checked of 5 counted gives 4.00.
			int count = 0, sum = 0;

			// Não entra na primeira linha nem na última, que contém a nota total
			for (int i = v.getChildCount() - 2; i >= 1; --i) {
				ToggleButton res = (ToggleButton)((TableRow)v.getChildAt(i)).getChildAt(1);
				int tag = Integer.parseInt(res.getTag().toString());

				if (tag != 2) {
					// Se o item não é não avaliado, ele está incluso na nota
					++count;
					if (res.isChecked()) {
						// Se ele está OK, ele entra na soma da nota
						++sum;
					}
				}
			}

			// Define o valor final
			((TextView)((TableRow)v.getChildAt(v.getChildCount() - 1)).getChildAt(0))
				.setText(count > 0? String.format("%.2f", (double)sum * 10 / count) : "Não avaliado");
		}

		// =========================================================================
		// CALLBACKS
		// =========================================================================

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(ButtonIds.secondButtonId, container, false);
			tableLayout = (TableLayout)rootView.findViewById(TextIds.thirteenthTextId);

			String[] nomes = getArguments() != null? getArguments().getStringArray("frutas") : null;
			Bundle estado = getArguments() != null? getArguments().getBundle("estado") : null;

			// Inicia o TableLayout
			if (nomes != null) {
				CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						changed = true;

						// Atualiza o estado do botão, resultando em alguma destas situações:
						// 0 -> 1
						// 1 -> 2
						// 2 -> 3
						// 3 -> 0
						int tag = Integer.parseInt(buttonView.getTag().toString()) + 1;
						ToggleButton b = (ToggleButton)buttonView;

						if (tag == 2) {
							b.setTextOff("NÃO AVALIADO");
						} else if (tag == 4) {
							b.setTextOff("NOK");
							tag = 0;
						}
						b.setTag(String.valueOf(tag));

						updateGrade();
						((MainActivity)getActivity()).saveDraft();
					}
				};

				for (int i = 0; i < nomes.length; ++i) {
					// Novos objetos Java
					TableRow newRow;
					TextView newTextView;
					ToggleButton newToggleButton;

					// Inicia a linha
					newRow = (TableRow)inflater.inflate(ButtonIds.thirdButtonId, tableLayout, false);

					newTextView = (TextView)newRow.getChildAt(0);
					newToggleButton = (ToggleButton)newRow.getChildAt(1);

					if ((i & 1) != 0)
						newRow.setBackgroundColor(getResources().getColor(ImageIds.firstId));

					newTextView.setText(nomes[i]);
					int tmp = 0;
					if (estado != null) {
						tmp = estado.getInt("s" + String.valueOf(i + 1));
						if (tmp == 2)
							newToggleButton.setTextOff("NÃO AVALIADO");
						// setChecked runs before the listener is attached, so restoring does not
						// advance the tag.
						newToggleButton.setChecked((tmp & 1) != 0);
					}
					newToggleButton.setTag(String.valueOf(tmp));

					newToggleButton.setOnCheckedChangeListener(l);

					// Each row is inserted after the fixed row 0 and ahead of the grade row.
					tableLayout.addView(newRow, i + 1);
				}
			}

			if (estado != null) {
				changed = estado.getBoolean("alterado");
			}

			updateGrade();

			return rootView;
		}
	}

	/**
	 * Uses the same row layout and state keys as FruitCheckFragment.
	 */
	public static class ClientsTabFragment extends Fragment implements StateProvider {
		// =========================================================================
		// FIELDS
		// =========================================================================
		/** Container de toda a tela. */
		View rootView;
		/** Tabela de verificação da qualidade das frutas. */
		TableLayout tableLayout;
		/** Estado da instância. */
		Bundle savedState;

		/** Se algum item foi alterado. */
		boolean changed = false;

		// =========================================================================
		// FUNCTIONS
		// =========================================================================

		@Override
		public Bundle saveState() {
			ViewGroup v = tableLayout;
			if (v == null)
				return null;

			if (savedState == null) {
				savedState = new Bundle();

				if(getArguments() != null && getArguments().getBundle("estado") != null) {
					savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
					savedState.putString("img", getArguments().getBundle("estado").getString("img"));
					savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
				}
			}

			Bundle b = savedState;
			for (int i = v.getChildCount() - 2; i >= 1; --i) {
				ToggleButton res = (ToggleButton)((TableRow)v.getChildAt(i)).getChildAt(1);
				int tmp = Integer.parseInt(res.getTag().toString());
				b.putInt("s" + String.valueOf(i), tmp == 3? 1 : tmp);
			}

			b.putBoolean("alterado", changed);
			b.putString("nota", ((TextView)((TableRow)v.getChildAt(v.getChildCount() - 1)).getChildAt(0)).getText().toString());

			return b;
		}

		public void updateGrade() {
			ViewGroup v = tableLayout;
			if (v == null)
				return;

			int count = 0, sum = 0;

			// Não entra na primeira linha nem na última, que contém a nota total
			for (int i = v.getChildCount() - 2; i >= 1; --i) {
				ToggleButton res = (ToggleButton)((TableRow)v.getChildAt(i)).getChildAt(1);
				int tag = Integer.parseInt(res.getTag().toString());
				// Folding 3 into 1 does not change the result, since only 2 is excluded and the
				// sum follows isChecked.
				if (tag == 3)
					tag = 1;

				if (tag != 2) {
					// Se o item não é não avaliado, ele está incluso na nota
					++count;
					if (res.isChecked()) {
						// Se ele está OK, ele entra na soma da nota
						++sum;
					}
				}
			}

			// Define o valor final
			((TextView)((TableRow)v.getChildAt(v.getChildCount() - 1)).getChildAt(0)).setText(
				String.format("Nota: %.2f",
				count > 0? ((float)sum * 10 / count) : 0)
			);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(ButtonIds.nineteenthButtonId, container, false);
			tableLayout = (TableLayout)rootView.findViewById(TextIds.thirteenthTextId);

			String[] nomes = getArguments() != null? getArguments().getStringArray("frutas") : null;
			Bundle estado = getArguments() != null? getArguments().getBundle("estado") : null;

			// Inicia o TableLayout
			if (nomes != null) {
				CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						changed = true;

						// Atualiza o estado do botão, resultando em alguma destas situações:
						// 0 -> 1
						// 1 -> 2
						// 2 -> 3
						// 3 -> 0
						int tag = Integer.parseInt(buttonView.getTag().toString()) + 1;
						ToggleButton b = (ToggleButton)buttonView;

						if (tag == 2) {
							b.setTextOff("NÃO AVALIADO");
						} else if (tag == 4) {
							b.setTextOff("NOK");
							tag = 0;
						}
						b.setTag(String.valueOf(tag));

						updateGrade();
						((MainActivity)getActivity()).saveDraft();
					}
				};

				for (int i = 0; i < nomes.length; ++i) {
					// Novos objetos Java
					TableRow newRow;
					TextView newTextView;
					ToggleButton newToggleButton;

					// Inicia a linha
					newRow = (TableRow)inflater.inflate(ButtonIds.twentiethButtonId, tableLayout, false);

					newTextView = (TextView)newRow.getChildAt(0);
					newToggleButton = (ToggleButton)newRow.getChildAt(1);

					if ((i & 1) != 0)
						newRow.setBackgroundColor(getResources().getColor(ImageIds.firstId));

					newTextView.setText(nomes[i]);
					int tmp = 0;
					if (estado != null) {
						tmp = estado.getInt("s" + String.valueOf(i + 1));
						if (tmp == 2)
							newToggleButton.setTextOff("NÃO AVALIADO");
						// setChecked runs before the listener is attached, so restoring does not
						// advance the tag.
						newToggleButton.setChecked((tmp & 1) != 0);
					}
					newToggleButton.setTag(String.valueOf(tmp));

					newToggleButton.setOnCheckedChangeListener(l);

					tableLayout.addView(newRow, i + 1);
				}
			}

			if (estado != null) {
				changed = estado.getBoolean("alterado");
			}

			updateGrade();

			return rootView;
		}
	}
}
