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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.data.ButtonIds;
import app.data.ImageIds;
import app.data.TextIds;

/**
 * Hosts the evaluation tab fragments and receives the results of the two dialog fragments. Every
 * tab fragment casts getActivity() to MainActivity to call saveDraft(), so they only work when
 * attached to this activity.
 */
public class MainActivity extends Activity
	implements
		NovaAvaliacaoDialogFragment.NovaAvaliacaoListener,
		QuestaoDialogFragment.QuestaoListener
	{
	String promotorNome;
	String clientCode;
	String data;
	int selectedIndex;
	String[] optionNames;
	int[] entregaFrutas;
	int geladeiraQtd;
	int vascaQtd;
	int bandejaQtd;
	int ganchoQtd;
	private WebView webView;
	TextView gradeLabel;
	FragmentTab contentorTab;
	long startTime;
	/**
	 * Yes/no checklist tab. The table layout is fixed: child 0 is the header, children 1..count-2
	 * are item rows with a ToggleButton at column 1, and the last child is the result row with the
	 * grade text at column 0.
	 */
	public static class FruitSummaryFragment extends Fragment implements StateProvider {
	      TableLayout table;
	      View rootView;
	      Bundle savedState;

	      boolean changed;
	      
	      /**
	       * Returns null until onCreateView has set the table. Otherwise it returns the same
	       * Bundle on every call, updating it in place.
	       */
	      @Override
	      public Bundle saveState() {
	    	 TableLayout tLayout = table;
	         if(tLayout == null) return null;
	         // The first call seeds the Bundle with "obs", "img" and "img_cur" from the "estado"
	         // arguments. Those keys are not touched here again, so values put into this Bundle
	         // elsewhere survive later calls.
	         if(savedState == null) {
	        	 savedState = new Bundle();
	        	 if(getArguments() != null&& getArguments().getBundle("estado") != null) {
	        		 savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
	        		 savedState.putString("img", getArguments().getBundle("estado").getString("img"));
	        		 savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
	        	 }
	        	 
	         }
	         Bundle saveState = savedState;

	         // Key "s"+i uses the row's child index, so it matches the "s"+i read back in
	         // onCreateView.
	         for(int i=tLayout.getChildCount()-2;i>=1;i--) {
	             ToggleButton qBtn = (ToggleButton)((TableRow)tLayout.getChildAt(i)).getChildAt(1);

	             //Store the state kept in the toggle's tag under a prefixed key.
	             int valor =Integer.parseInt(qBtn.getTag().toString());
	             saveState.putInt("s" + i, valor);
	         }
	         TableRow lRow = (TableRow)tLayout.getChildAt(tLayout.getChildCount()-1);
	         TextView tvResultado = (TextView)lRow.getChildAt(0);
	         
	         saveState.putString("nota", tvResultado.getText().toString());
	         saveState.putBoolean("alterado", changed);
	         return saveState;
	      }
	     
	     /**
	      * Grade is 10 times the share of checked items among the rated ones. For example, 3
	      * checked out of 4 rated, with 2 rows marked not evaluated, gives 7.50.
	      */
	     public void updateScore() {
			if(table == null) {
				return;
	        }
	        int soma = 0;
	        int qtd = 0;
	        for(int i=table.getChildCount()-2;i>=1;i--) {
	        	ToggleButton cbNAv = (ToggleButton)((TableRow)table.getChildAt(i)).getChildAt(1);
	             // Tag 2 means not evaluated, so the row counts in neither the numerator nor the
	             // denominator.
	             if(Integer.parseInt(cbNAv.getTag().toString()) == 2)
	            	 continue;
	             if(cbNAv.isChecked()) soma++;
	             qtd++;
	        }
	        TableRow lRow = (TableRow)table.getChildAt(table.getChildCount()-1);
	        TextView tvResultado = (TextView)lRow.getChildAt(0);
	        
	        // String.format uses the default locale, so the decimal separator may be a comma.
	        if(qtd > 0)
	        	tvResultado.setText(String.format("%.2f", 10.0*soma /qtd));
	        else
	        	tvResultado.setText("N\u00e3o avaliado");
	        
	    }
	   
	    @Override
        public View onCreateView(LayoutInflater inflater, 
	              ViewGroup container, Bundle savedInstanceState) {
	         rootView = inflater.inflate(
	               ButtonIds.eighthButtonId, container, false);
	         
	         table = (TableLayout)rootView.findViewById(TextIds.thirteenthTextId);
	         Bundle estado = getArguments() != null ? getArguments().getBundle("estado") : null;
	         
	         // Any toggle click marks the tab changed, recomputes the grade and saves a draft.
	         CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
	   		{
	   			@Override
	   			public void onCheckedChanged(CompoundButton buttonView,
	   					boolean isChecked) {
	   				changed = true;
	   				//The tag cycles through 0..3; 2 marks the item as not evaluated.
	   				int valor = Integer.parseInt(buttonView.getTag().toString())+1;
	   				ToggleButton toggle = (ToggleButton)buttonView;
	   				// The tag steps 0,1,2,3 and then wraps to 0. Even values are unchecked and odd
	   				// values are checked, so the parity always equals isChecked(). The off text
	   				// switches to the not-evaluated label at 2 and back to "NOK" on wrap.
	   				if(valor == 2)
	   					toggle.setTextOff("N\u00c3O AVALIADO");
	   				else if (valor == 4) {
	   					toggle.setTextOff("NOK");
	   					valor = 0;
					}
	   				toggle.setTag(String.valueOf(valor));
	   				updateScore();
	   				((MainActivity)getActivity()).saveDraft();
	   			}
	   		};
	         
	         // Without a saved state every row starts at tag 0. A missing "s"+i key also reads as
	         // 0.
	         for(int i=table.getChildCount()-2;i>=1;i--) {
	             ToggleButton qBtn = (ToggleButton)((TableRow)table.getChildAt(i)).getChildAt(1);

	             //If a Bundle was passed, look for the expected fields and restore their values
	        	 int valor = 0;
	             if(estado != null) {
	                 valor = estado.getInt("s"+i);
	                 if(valor == 2)
	                	 qBtn.setTextOff("N\u00c3O AVALIADO");
	                 // The checked state is derived from the parity of the tag, keeping the same
	                 // invariant as the listener.
	                 qBtn.setChecked((valor&1)!=0);
	             }
	             qBtn.setTag(String.valueOf(valor));
	             
	             // The listener is attached only after setChecked and setTag. Restoring therefore
	             // does not advance the tag, set changed or save a draft.
	             qBtn.setOnCheckedChangeListener(listener);
           }
	         
	         // Read after the loop so the saved flag wins over the default.
	         if(estado != null)
	        	 changed = estado.getBoolean("alterado");
	        
	         updateScore();
	         
	         return rootView;
	       }
	   }
	/**
	 * Same table layout, tag cycle, keys and grading as FruitSummaryFragment, inflated from a
	 * different layout.
	 */
	public static class QuestionsTabFragment extends Fragment implements StateProvider {
	      TableLayout table;
	      View rootView;
	      Bundle savedState;
		  boolean changed;
	      
	      @Override
	      public Bundle saveState() {
	    	 TableLayout tLayout = table;
	         if(tLayout == null) return null;
	         if(savedState == null) {
	        	 savedState = new Bundle();
	        	 if(getArguments() != null&& getArguments().getBundle("estado") != null) {
	        		 savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
	        		 savedState.putString("img", getArguments().getBundle("estado").getString("img"));
	        		 savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
	        	 }
	        	 
	         }
	         Bundle saveState = savedState;

	         for(int i=tLayout.getChildCount()-2;i>=1;i--) {
	             ToggleButton qBtn = (ToggleButton)((TableRow)tLayout.getChildAt(i)).getChildAt(1);

	             //Store the state kept in the toggle's tag under a prefixed key.
	             int valor =Integer.parseInt(qBtn.getTag().toString());
	             saveState.putInt("s" + i, valor);
	         }
	         TableRow lRow = (TableRow)tLayout.getChildAt(tLayout.getChildCount()-1);
	         TextView tvResultado = (TextView)lRow.getChildAt(0);
	         
	         saveState.putString("nota", tvResultado.getText().toString());
	         saveState.putBoolean("alterado", changed);
	         return saveState;
	      }
	     
	     public void updateScore() {
			if(table == null) {
				return;
	        }
	        int soma = 0;
	        int qtd = 0;
	        for(int i=table.getChildCount()-2;i>=1;i--) {
	        	ToggleButton cbNAv = (ToggleButton)((TableRow)table.getChildAt(i)).getChildAt(1);
	             if(Integer.parseInt(cbNAv.getTag().toString()) == 2)
	            	 continue;
	             if(cbNAv.isChecked()) soma++;
	             qtd++;
	        }
	        TableRow lRow = (TableRow)table.getChildAt(table.getChildCount()-1);
	        TextView tvResultado = (TextView)lRow.getChildAt(0);
	        
	        if(qtd > 0)
	        	tvResultado.setText(String.format("%.2f", 10.0*soma /qtd));
	        else
	        	tvResultado.setText("N\u00e3o avaliado");
	        
	    }
	   
	    @Override
        public View onCreateView(LayoutInflater inflater, 
	              ViewGroup container, Bundle savedInstanceState) {
	         rootView = inflater.inflate(
	               ButtonIds.seventhButtonId, container, false);
	         
	         table = (TableLayout)rootView.findViewById(TextIds.thirteenthTextId);
	         Bundle estado = getArguments() != null ? getArguments().getBundle("estado") : null;
	         
	         CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
	   		{
	   			@Override
	   			public void onCheckedChanged(CompoundButton buttonView,
	   					boolean isChecked) {
	   				changed = true;
	   				//The tag cycles through 0..3; 2 marks the item as not evaluated.
	   				int valor = Integer.parseInt(buttonView.getTag().toString())+1;
	   				ToggleButton toggle = (ToggleButton)buttonView;
	   				if(valor == 2)
	   					toggle.setTextOff("N\u00c3O AVALIADO");
	   				else if (valor == 4) {
	   					toggle.setTextOff("NOK");
	   					valor = 0;
					}
	   				toggle.setTag(String.valueOf(valor));
	   				updateScore();
	   				((MainActivity)getActivity()).saveDraft();
	   			}
	   		};
	         
	         for(int i=table.getChildCount()-2;i>=1;i--) {
	             ToggleButton qBtn = (ToggleButton)((TableRow)table.getChildAt(i)).getChildAt(1);

	             //If a Bundle was passed, look for the expected fields and restore their values
	        	 int valor = 0;
	             if(estado != null) {
	                 valor = estado.getInt("s"+i);
	                 if(valor == 2)
	                	 qBtn.setTextOff("N\u00c3O AVALIADO");
	                 qBtn.setChecked((valor&1)!=0);
	             }
	             qBtn.setTag(String.valueOf(valor));
	             
	             qBtn.setOnCheckedChangeListener(listener);
	        }
	         
	         if(estado != null)
	        	 changed = estado.getBoolean("alterado");
	         
	         updateScore();
	         
	         return rootView;
	       }
	   }
	
	/**
	 * Tab with one Switch per item row and a "not evaluated" CheckBox at column 1 of the result
	 * row.
	 */
	public static class GroupTableFragment extends Fragment implements StateProvider {
	      TableLayout table;
	      View rootView;
	      Bundle savedState;
	      boolean changed = false;

	      @Override
	      public Bundle saveState() {
	    	 TableLayout tLayout = table;
	         if(tLayout == null) return null;
	         if(savedState == null) {
		         savedState = new Bundle();
		         if(getArguments() != null&& getArguments().getBundle("estado") != null) {
		        	 savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
		        	 savedState.putString("img", getArguments().getBundle("estado").getString("img"));
		        	 savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
		         }
	         }

	         Bundle saveState = savedState;
	         // Stores the switch states under "s"+i, using the row's child index.
	         for(int i=tLayout.getChildCount()-2;i>=1;i--) {
	             Switch qBtn = (Switch)((TableRow)tLayout.getChildAt(i)).getChildAt(1);
	             saveState.putBoolean("s" + i, qBtn.isChecked());
	         }
	         TableRow lRow = (TableRow)tLayout.getChildAt(tLayout.getChildCount()-1);
	         CheckBox cbNAv = (CheckBox)lRow.getChildAt(1);
	         saveState.putBoolean("nao_av", cbNAv.isChecked());
	         saveState.putBoolean("alterado", changed);
	         TextView tvResultado = (TextView)lRow.getChildAt(0);
	         saveState.putString("nota", tvResultado.getText().toString());
	         return saveState;
	      }
	     
	     public void updateScore() {
			if(table == null) {
				return;
	        }
	        int soma = 0;
	        for(int i=table.getChildCount()-2;i>=1;i--) {
	             Switch cbNAv = (Switch)((TableRow)table.getChildAt(i)).getChildAt(1);
	             if(cbNAv.isChecked()) soma++;
	        }
	        TableRow lRow = (TableRow)table.getChildAt(table.getChildCount()-1);
	        CheckBox cbNAv = (CheckBox)lRow.getChildAt(1);
	        boolean naoAvaliado = cbNAv.isChecked();
	        TableRow ll = (TableRow)table.getChildAt(table.getChildCount()-1);
	        TextView tvResultado = (TextView)ll.getChildAt(0);
	        // The divisor is fixed at 6 whatever the number of rows. For example, 4 switches on
	        // gives 10*4/6 = 6.67. When the CheckBox is checked, the grade shows as "---".
	        tvResultado.setText(naoAvaliado? "Nota: ---" :
	        	String.format("Nota: %.02f", 10.0f*soma/6f));
	    }
	   
	    @Override
        public View onCreateView(LayoutInflater inflater, 
	              ViewGroup container, Bundle savedInstanceState) {
	         rootView = inflater.inflate(
	               ButtonIds.eleventhButtonId, container, false);
	         
	         table = (TableLayout)rootView.findViewById(TextIds.thirteenthTextId);
	         
	         Bundle estado = getArguments() != null ? getArguments().getBundle("estado") : null;
	         final String titulo = getArguments() != null ? getArguments().getString("tit") : null;
	         TableLayout tabela = table;
	         
	         // The optional "tit" argument prefixes the header cell in row 0.
	         if(titulo != null) {
	        	 ((TextView)((TableRow)tabela.getChildAt(0)).getChildAt(0)).setText(titulo + " - Descri\u00e7\u00e3o");
	         }
	         CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
		   			@Override
		   			public void onCheckedChanged(CompoundButton buttonView,
		   					boolean isChecked) {
		   				changed = true;
		   				updateScore();
		   				((MainActivity)getActivity()).saveDraft();
		   			}
		   		};
	         // Here the listener is attached before setChecked, so restoring a switch fires it,
	         // setting changed, recomputing the grade and saving a draft.
	         for(int i=tabela.getChildCount()-2;i>=1;i--) {
	             Switch sw = (Switch)((TableRow)tabela.getChildAt(i)).getChildAt(1);
	             sw.setOnCheckedChangeListener(listener);
	             if(estado != null) {
	            	 sw.setChecked(estado.getBoolean("s"+i));
	             }
	        }
	         TableRow lRow = (TableRow)tabela.getChildAt(tabela.getChildCount()-1);
	         CheckBox cbNAv = (CheckBox)lRow.getChildAt(1);
	         cbNAv.setOnCheckedChangeListener(listener);
	         // changed is restored after the switches for that reason: the listener has already
	         // set it to true.
	         if(estado != null) {
	        	 cbNAv.setChecked(estado.getBoolean("nao_av"));
	        	 changed = estado.getBoolean("alterado");
	         }
	         updateScore();
	         
	         return rootView;
	       }
	   }
	
	/**
	 * Text tab with one inflated row per entry of MainActivity.fruitNames, each with two EditTexts
	 * at columns 1 and 2. Its grade is always "Nota: ---".
	 */
	public static class ReportTabFragment extends Fragment implements StateProvider {
	      TableLayout table;
	      View rootView;
	      Bundle savedState;
	      boolean changed = false;
	      
	      @Override
	      public Bundle saveState() {
	    	 TableLayout tLayout = table;
	         if(tLayout == null) return null;
	         if(savedState == null) {
		         savedState = new Bundle();
		         if(getArguments() != null&& getArguments().getBundle("estado") != null) {
		        	 savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
		        	 savedState.putString("img", getArguments().getBundle("estado").getString("img"));
		        	 savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
		         }
	         }
	         
	         Bundle saveState = savedState;

	         // Keys "p"+i and "o"+i use the child index, which is j+1 for fruit j.
	         for(int i=tLayout.getChildCount()-2;i>=1;i--) {
	             EditText etPr = (EditText)((TableRow)table.getChildAt(i)).getChildAt(1);
	             EditText etOc = (EditText)((TableRow)table.getChildAt(i)).getChildAt(2);

	             saveState.putString("p" + i, etPr.getText().toString());
	             saveState.putString("o" + i, etOc.getText().toString());

	         }
	         
	         saveState.putBoolean("alterado", changed);
	         
	         TableRow lRow = (TableRow)tLayout.getChildAt(tLayout.getChildCount()-1);
	         TextView tvResultado = (TextView)lRow.getChildAt(0);
	         saveState.putString("nota", tvResultado.getText().toString());
	         return saveState;
	      }
	     
	     /**
	      * Shows a fixed placeholder; no grade is computed for this tab.
	      */
	     public void updateNote() {
			if(table == null) {
				return;
	        }
	        
	        TableRow lRow = (TableRow)table.getChildAt(table.getChildCount()-1);
	        TextView tvResultado = (TextView)lRow.getChildAt(0);
	        tvResultado.setText("Nota: ---");
	    }
	   
	    @Override
        public View onCreateView(LayoutInflater inflater, 
	              ViewGroup container, Bundle savedInstanceState) {
	         rootView = inflater.inflate(
	               ButtonIds.seventeenthButtonId, container, false);
	         
	         table = (TableLayout)rootView.findViewById(TextIds.thirteenthTextId);
	         
	         if(getArguments() != null)
	        	 getArguments().getStringArray("frutas");
	         Bundle estado = getArguments() != null ? getArguments().getBundle("estado") : null;
	         
	         TableRow row1 = null;
	         // Each keystroke sets changed, then saves a draft once the edit is applied.
	         TextWatcher myTextWatcher = new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					((MainActivity)getActivity()).saveDraft();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					changed = true;
				}
			};
	         // Rows go in at index j+1, between the header at 0 and the result row, which stays
	         // last. This keeps the count-2..1 loop covering exactly the fruit rows.
	         for(int j = 0;j < MainActivity.fruitNames.length;j++) {
	        	 row1 = (TableRow) inflater.inflate(
		               ButtonIds.eighteenthButtonId, table, false);
	        	 TextView tvN = (TextView)row1.getChildAt(0);
	             EditText etPr = (EditText)row1.getChildAt(1);
	             EditText etOc = (EditText)row1.getChildAt(2);
	             
	             // Odd rows get the alternate background.
	             if((j&1) != 0)
	            	 row1.setBackgroundColor(getResources().getColor(ImageIds.firstId));
	             
	             tvN.setText(MainActivity.fruitNames[j]);
	             // i = j+1 matches the child index that saveState used.
	             if(estado != null) {
	                 int i = j+1;
	                 
	                 etPr.setText(estado.getString("p"+i));
	                 etOc.setText(estado.getString("o"+i));
	             }
	             // Watchers are added after the restored text is set, so restoring neither sets
	             // changed nor saves a draft.
	             etPr.addTextChangedListener(myTextWatcher);
	             etOc.addTextChangedListener(myTextWatcher);
	             TableLayout tabela = table;
	             tabela.addView(row1, j+1);
	        }
	         
	         if(estado != null)
	        	 changed = estado.getBoolean("alterado");
	         updateNote();
	         
	         return rootView;
	       }

		
	   }

	/**
	 * Tab with a single row holding a RadioGroup of 12 buttons at child 1 of a LinearLayout.
	 * Button k stands for grade k-1, from -1 to 10.
	 */
	public static class RadioScaleFragment extends Fragment implements StateProvider {
	      TableLayout table;
	      View rootView;
	      Bundle savedState;
	      boolean changed = false;

	      @Override
	      public Bundle saveState() {
	    	 TableLayout tLayout = table;
	         if(tLayout == null) return null;
	         if(savedState == null) {
		         savedState = new Bundle();
		         if(getArguments() != null&& getArguments().getBundle("estado") != null) {
		        	 savedState.putString("obs", getArguments().getBundle("estado").getString("obs"));
		        	 savedState.putString("img", getArguments().getBundle("estado").getString("img"));
		        	 savedState.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
		         }
	         }
	         Bundle saveState = savedState;
	         int numCkd = 0;
	         // Rows are scanned from the last down to 1, so "nota" ends up holding row 1's grade.
	         // A row with no checked button writes no "r"+i key.
	         for(int i=tLayout.getChildCount()-2;i>=1;i--) {
	             LinearLayout ll = (LinearLayout)((TableRow)tLayout.getChildAt(i)).getChildAt(0);
	             RadioGroup rGroup = (RadioGroup)ll.getChildAt(1);

	             //Radio child k stands for the grade k-1; the first one means "not rated" (-1).
	             for(int j = -1;j < 11;j++) {
	            	 if (((RadioButton)rGroup.getChildAt(j+1)).isChecked()) {

	            		 saveState.putString("r" + i, String.valueOf(j));
	            		 numCkd = j;
	            		 break;
	            	 }
	             }
	  
	         }

	         saveState.putBoolean("alterado", changed);
	         saveState.putString("nota", String.valueOf(numCkd));
	         return saveState;
	      }
	     
	     public void updateScore() {
			if(table == null) {
				return;
	        }
	        // -1 means nothing selected or "not rated", shown as "--". As the scan goes downward,
	        // row 1's selection wins.
	        int soma = -1;
	        for(int i=table.getChildCount()-2;i>=1;i--) {
		             LinearLayout ll = (LinearLayout)((TableRow)table.getChildAt(i)).getChildAt(0);
		             RadioGroup rGroup = (RadioGroup)ll.getChildAt(1);

		             for(int j = -1;j < 11;j++) {
		            	 if (((RadioButton)rGroup.getChildAt(j+1)).isChecked()) {
		            		 soma = j;
		            		 break;
		            	 }
		             }

	        }
	        TableRow lRow = (TableRow)table.getChildAt(table.getChildCount()-1);
	        TextView tvResultado = (TextView)lRow.getChildAt(0);
	        tvResultado.setText(soma == -1? "Nota: --" :
	        	String.format("Nota: "+"%d", soma));
	    }
	   
	    @Override
        public View onCreateView(LayoutInflater inflater, 
	              ViewGroup container, Bundle savedInstanceState) {
	         rootView = inflater.inflate(
	               ButtonIds.fifteenthButtonId, container, false);
	         
	         table = (TableLayout)rootView.findViewById(TextIds.thirteenthTextId);

	         if(getArguments() != null)
	        	 getArguments().getStringArray("frutas");
	         Bundle estado = getArguments() != null ? getArguments().getBundle("estado") : null;
	         TableLayout tabela = table;
	         
	         TableRow row1 = null;
	         
	         RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							changed = true;
							((MainActivity)getActivity()).saveDraft();
							updateScore();
						}
		         };

			row1 = (TableRow) inflater.inflate(
		               ButtonIds.sixteenthButtonId, tabela, false);

			LinearLayout ll = (LinearLayout)row1.getChildAt(0);
			RadioGroup rGroup = (RadioGroup)ll.getChildAt(1);
			// clearCheck runs before the listener is attached, so it does not mark the tab
			// changed.
			rGroup.clearCheck();
			rGroup.setOnCheckedChangeListener(listener);

			if(estado != null) {
				int i = 1;
				int nota = -1;
				// The saved grade is clamped to -1..10 so that nota+1 is a valid child index. A
				// missing or non-numeric value throws NumberFormatException and leaves -1, which
				// selects the "not rated" button.
				try {
					nota = Integer.parseInt(estado.getString("r"+i));
					if(nota > 10)
						nota = 10;
					if(nota < -1)
						nota = -1;
				} catch (NumberFormatException ignore) {
				}
				//Selecionar RadioButton
				((RadioButton)rGroup.getChildAt(nota+1)).setChecked(true);
			}
			// The row is added after the header at 0, keeping the result row last.
			tabela.addView(row1, 1);
	         
	         // Restored last because selecting the saved radio button above has already fired the
	         // listener and set changed to true.
	         if(estado != null)
	        	 changed = estado.getBoolean("alterado");
	         updateScore();
	         
	         return rootView;
	       }
	   }
	
	/**
	 * Returns the tab's state to persist, or null if its view has not been created yet.
	 */
	public interface StateProvider {
	      public Bundle saveState();
	   }
}
