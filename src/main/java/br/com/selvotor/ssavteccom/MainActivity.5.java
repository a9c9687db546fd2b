package br.com.selvotor.ssavteccom;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.data.SigDatabaseHelper;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity 
implements NovaAvaliacaoDialogFragment.NovaAvaliacaoListener, QuestaoDialogFragment.QuestaoListener{
	
	FragmentTab disciplinaPromotorTab;
	FragmentTab disciplinaEntregaTab;
	
	FragmentTab[] ganchoTabs;
	FragmentTab[] bandejaTabs;
	FragmentTab[] vascaTabs;
	FragmentTab[] geladeiraTabs;
	
	FragmentTab precosTab;
	FragmentTab npsTab;
	
	String data;
	long startTime;
	
	long codigoPromotor;
	long codigoPromotor2;
	
	String clienteInfo;
	
	String promotorNome;
	String promotorNome2;
	
	TextView promotor;
	EditText inputField;
	
	int ganchoQtd;
	int bandejaQtd;
	int vascaQtd;
	int geladeiraQtd;
	
	String[] fruitNames2;
	int[] entregaFrutas;
	
	String clienteContentores;
	String clientCode;
	
	int selectedIndex;
	
	FragmentTab maturacaoTab;
	FragmentTab estoqueTab;
	FragmentTab climatizacaoTab;
	FragmentTab clientsTab;
	FragmentTab contentorTab;
	
	//Abas que sabem devolver o próprio estado
	public interface StatefulTab {
		Bundle saveState();
	}

	//Salva o estado de todas as abas como rascunho em JSON
	public void saveDraft() {
		try {
			Bundle outState = new Bundle();
			
			Log.d("MainActivity","MainActivity onSavedInstanceState");

			// The index of the selected action-bar tab, so the draft can reopen on the same tab.
			outState.putInt("tab", getActionBar().getSelectedNavigationIndex());
			outState.putLong("mCodigoPromotor", codigoPromotor);
			outState.putString("mPromotorNome", promotorNome);
			outState.putLong("mCodigoPromotor2", codigoPromotor2);
			outState.putString("mPromotorNome2", promotorNome2);
			outState.putString("mData", data);
			// The start time is stored under "mCodigo", so any reader of the draft must use that
			// key for it.
			outState.putLong("mCodigo", startTime);
			outState.putString("mClienteInfo", clienteInfo);
			//ganchos
			outState.putInt("mGanchoQtd", ganchoQtd);
			outState.putInt("mBandejaQtd", bandejaQtd);
			outState.putInt("mVascaQtd", vascaQtd);
			outState.putInt("mGeladeiraQtd", geladeiraQtd);
			//contentores
			outState.putString("mClienteContentores", clienteContentores);
			outState.putString("mClienteCodControleCont", clientCode);
			outState.putStringArray("mClienteFrutas", fruitNames2);
			outState.putIntArray("mEntregaFrutas", entregaFrutas);

			//Rascunho salvo, carregado apenas quando alguma aba não devolve estado
			Bundle loadDraft = null;

			// Each tab's state comes from its live fragment first. If that returns null, the same
			// key is read from the last saved draft, so that tab's previous data survives. The key
			// names written here must match the ones read back from the draft, or the fallback
			// finds nothing.
			if(maturacaoTab.fragment!=null){
				Bundle saveState = ((EvaluationFragment) maturacaoTab.fragment).saveState();
				if(saveState==null){
					loadDraft = loadDraft();
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabMaturacao2Estado");
					}
				}
				outState.putBundle("tabMaturacao2Estado", saveState);
			}
			else if(maturacaoTab.arguments!=null){
				maturacaoTab.arguments.getBundle("estado");
				outState.putBundle("tabMaturacao2Estado", maturacaoTab.arguments.getBundle("estado"));
			}

			if(estoqueTab.fragment!=null){
				FruitDeliveryFragment fruitDeliveryFragment = (FruitDeliveryFragment)estoqueTab.fragment;
				Bundle saveState = fruitDeliveryFragment.saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabEstoqueEstado");
					}
				}
				outState.putBundle("tabEstoqueEstado", saveState);
			}
			else if(estoqueTab.arguments!=null){
				outState.putBundle("tabEstoqueEstado", estoqueTab.arguments.getBundle("estado"));
			}

			if(clientsTab.fragment!=null){
				Bundle saveState = ((ClientsTabFragment) clientsTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabRupturaEstado");
					}
				}
				outState.putBundle("tabRupturaEstado", saveState);
			}
			else if(clientsTab.arguments!=null){
				outState.putBundle("tabRupturaEstado", clientsTab.arguments.getBundle("estado"));
			}

			if(climatizacaoTab.fragment!=null){
				Bundle saveState = ((FruitCheckFragment) climatizacaoTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabClimatizacaoEstado");
					}
				}
				outState.putBundle("tabClimatizacaoEstado", saveState);
			}
			else if(climatizacaoTab.arguments!=null){
				outState.putBundle("tabClimatizacaoEstado", climatizacaoTab.arguments.getBundle("estado"));
			}

			if(contentorTab.fragment!=null){
				Bundle saveState = ((ContainerFragment) contentorTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabContentorEstado");
					}
				}
				outState.putBundle("tabContentorEstado", saveState);
			}
			else if(contentorTab.arguments!=null){
				outState.putBundle("tabContentorEstado", contentorTab.arguments.getBundle("estado"));
			}

			if(disciplinaPromotorTab.fragment!=null){
				Bundle saveState = ((FruitSummaryFragment) disciplinaPromotorTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabDisciplinaOperacionalPromotorEstado");
					}
				}
				outState.putBundle("tabDisciplinaOperacionalPromotorEstado", saveState);
			}
			else if(disciplinaPromotorTab.arguments!=null){
				outState.putBundle("tabDisciplinaOperacionalPromotorEstado", disciplinaPromotorTab.arguments.getBundle("estado"));
			}

			if(disciplinaEntregaTab.fragment!=null){
				Bundle saveState = ((QuestionsTabFragment) disciplinaEntregaTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabDisciplinaOperacionalEntregaEstado");
					}
				}
				outState.putBundle("tabDisciplinaOperacionalEntregaEstado", saveState);
			}
			else if(disciplinaEntregaTab.arguments!=null){
				outState.putBundle("tabDisciplinaOperacionalEntregaEstado", disciplinaEntregaTab.arguments.getBundle("estado"));
			}

			// Dynamic tabs are keyed by their position with the index appended, e.g. the first
			// gancho tab uses "tabGanchoExpositorEstado0". Only the first ganchoQtd entries are
			// saved. The same rule holds for bandeja, vasca and geladeira.
			for (int i = 0; i < ganchoQtd; i++) {
				FragmentTab tab = ganchoTabs[i];
				if(tab!=null){
					GroupTableFragment gf = (GroupTableFragment) tab.fragment;
					if(gf!=null){
						Bundle saveState = gf.saveState();
						if(saveState==null){
							if(loadDraft==null){
								loadDraft = loadDraft();
							}
							if(loadDraft!=null){
								saveState = loadDraft.getBundle("tabGanchoExpositorEstado"+i);
							}
						}
						outState.putBundle("tabGanchoExpositorEstado"+i, saveState);
					}
					else if(tab.arguments!=null){
						outState.putBundle("tabGanchoExpositorEstado"+i, ganchoTabs[i].arguments.getBundle("estado"));
					}
				}
			}

			for (int i = 0; i < bandejaQtd; i++) {
				if(bandejaTabs!=null){
					FragmentTab tab = bandejaTabs[i];
					GroupTableFragment df = (GroupTableFragment) tab.fragment;
					if(df!=null){
						Bundle saveState = df.saveState();
						if(saveState==null){
							if(loadDraft==null){
								loadDraft = loadDraft();
							}
							if(loadDraft!=null){
								saveState = loadDraft.getBundle("tabBandejaExpositorEstado"+i);
							}
						}
						outState.putBundle("tabBandejaExpositorEstado"+i, saveState);
					}
					else if(tab.arguments!=null){
						outState.putBundle("tabBandejaExpositorEstado"+i, bandejaTabs[i].arguments.getBundle("estado"));
					}
				}
			}

			for (int i = 0; i < vascaQtd; i++) {
				if(vascaTabs!=null){
					FragmentTab tab = vascaTabs[i];
					GroupTableFragment df = (GroupTableFragment) tab.fragment;
					if(df!=null){
						Bundle saveState = df.saveState();
						if(saveState==null){
							if(loadDraft==null){
								loadDraft = loadDraft();
							}
							if(loadDraft!=null){
								saveState = loadDraft.getBundle("tabVascaExpositorEstado"+i);
							}
						}
						outState.putBundle("tabVascaExpositorEstado"+i, saveState);
					}
					else if(tab.arguments!=null){
						outState.putBundle("tabVascaExpositorEstado"+i, vascaTabs[i].arguments.getBundle("estado"));
					}
				}
			}

			for (int i = 0; i < geladeiraQtd; i++) {
				if(geladeiraTabs!=null){
					FragmentTab tab = geladeiraTabs[i];
					GroupTableFragment df = (GroupTableFragment) tab.fragment;
					if(df!=null){
						Bundle saveState = df.saveState();
						if(saveState==null){
							if(loadDraft==null){
								loadDraft = loadDraft();
							}
							if(loadDraft!=null){
								saveState = loadDraft.getBundle("tabGeladeiraEstado"+i);
							}
						}
						outState.putBundle("tabGeladeiraEstado"+i, saveState);
					}
					else if(tab.arguments!=null){
						outState.putBundle("tabGeladeiraEstado"+i, geladeiraTabs[i].arguments.getBundle("estado"));
					}
				}
			}

			if(precosTab.fragment!=null){
				Bundle saveState = ((ReportTabFragment) precosTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabPrecosEstado");
					}
				}
				outState.putBundle("tabPrecosEstado", saveState);
			}
			else if(precosTab.arguments!=null){
				outState.putBundle("tabPrecosEstado", precosTab.arguments.getBundle("estado"));
			}

			if(npsTab.fragment!=null){
				Bundle saveState = ((RadioScaleFragment) npsTab.fragment).saveState();
				if(saveState==null){
					if(loadDraft==null){
						loadDraft = loadDraft();
					}
					if(loadDraft!=null){
						saveState = loadDraft.getBundle("tabNpsEstado");
					}
				}
				outState.putBundle("tabNpsEstado", saveState);
			}
			else if(npsTab.arguments!=null){

				outState.putBundle("tabNpsEstado", npsTab.arguments.getBundle("estado"));
			}
			JSONObject jsonObject = new JSONObject();

			Set<String> keySet = outState.keySet();
			try {
				for (String key : keySet) {

					// The fruit arrays are rebuilt from the fields, not from the Bundle value, so
					// they become real JSON arrays instead of toString() text. A null field leaves
					// the key out.
					if(key.equals("mClienteFrutas")){
						if(fruitNames2!=null){
							JSONArray values = new JSONArray();
							for (String string : fruitNames2) {
								values.put(string);
							}

							jsonObject.put(key, values);	
						}
					}
					else if(key.equals("mEntregaFrutas")){
						if(entregaFrutas!=null){
							JSONArray values = new JSONArray();
							for (int number : entregaFrutas) {
								values.put(number);
							}


							jsonObject.put(key, values);
						}
					}
					else{
						Object value = outState.get(key);
						// A tab with no state was stored with putBundle(key, null). Skipping nulls
						// leaves that key out of the JSON entirely rather than writing an empty
						// object.
						if(value==null){
							continue;
						}
						Log.d("Av tec",key);
						// Integer and Long are checked separately so the codes keep their numeric
						// type in JSON. A boxed number turned to a string would not read back as a
						// number.
						if(value instanceof Integer){
							jsonObject.put(key, ((Integer)value).intValue());
						}
						else if(value instanceof Long){
							jsonObject.put(key, ((Long)value).longValue());
						}
						else if(value instanceof Boolean){
							jsonObject.put(key, ((Boolean)value).booleanValue());
						}
						else if(value instanceof Bundle){
							// Only one level of nesting is converted. Inside a tab bundle, ints,
							// longs and booleans stay typed, and anything else, including nested
							// bundles or arrays, becomes its toString() text.
							Bundle value2 = (Bundle) value;
							Set<String> keySet2 = value2.keySet();

							JSONObject jsonObject2 = new JSONObject();
							for (String key2 : keySet2) {

								Object value3 = value2.get(key2);
								if(value3==null){
									continue;
								}
								if(value3 instanceof Integer){
									jsonObject2.put(key2, ((Integer)value3).intValue());
								}
								else if(value3 instanceof Long){
									jsonObject2.put(key2, ((Long)value3).longValue());
								}
								else if(value3 instanceof Boolean){
									jsonObject2.put(key2, ((Boolean)value3).booleanValue());
								}
								else {
									jsonObject2.put(key2, value3.toString());
								}


							}
							jsonObject.put(key, jsonObject2);
						}
						else {
							jsonObject.put(key, value.toString());
						}
					}
				}

				SigDatabaseHelper db = new SigDatabaseHelper(this);
				long insert = db.saveStateJson(jsonObject.toString());

				// A return of -1 from saveStateJson means the row was not written. The user is
				// told, but no exception is raised.
				if(insert==-1){
					Toast.makeText(this, "onsaveInstance: Falha salvando rascunho", Toast.LENGTH_LONG).show();	
				}

				db.close();
			} catch (JSONException e) {
				Toast.makeText(this, "onsaveInstance: Falha convertendo para JSON",Toast.LENGTH_LONG).show();
			}
		} catch (Throwable e) {

			e.printStackTrace();
			Toast.makeText(this, "onSaveInstanceState: "+e.toString(),Toast.LENGTH_LONG).show();
		}
	}
	
	//Verifica se alguma aba aberta tem alterações não salvas
	public boolean hasUnsavedChanges() {
		//Tab Maturacao
		EvaluationFragment evaluationFragment = (EvaluationFragment) maturacaoTab.fragment;
		if(evaluationFragment!=null && evaluationFragment.changed){
			return true;
		}
		//Tab Estoque
		FruitDeliveryFragment fruitDeliveryFragment = (FruitDeliveryFragment)estoqueTab.fragment;
		if(fruitDeliveryFragment!=null && fruitDeliveryFragment.changed){
			return true;
		}
		//Tab Climatizacao
		FruitCheckFragment fruitCheckFragment = (FruitCheckFragment)climatizacaoTab.fragment;
		if(fruitCheckFragment!=null && fruitCheckFragment.changed){
			return true;
		}
		//Tab Ruptura
		ClientsTabFragment clientsTabFragment = (ClientsTabFragment)clientsTab.fragment;
		if(clientsTabFragment!=null && clientsTabFragment.changed){
			return true;
		}
		//Tab Contentor
		ContainerFragment containerFragment = (ContainerFragment)contentorTab.fragment;
		if(containerFragment!=null && containerFragment.changed){
			return true;
		}
		
		FruitSummaryFragment fruitSummaryFragment = (FruitSummaryFragment)disciplinaPromotorTab.fragment;
		if(fruitSummaryFragment!=null && fruitSummaryFragment.changed){
			return true;
		}
		
		QuestionsTabFragment questionsTabFragment = (QuestionsTabFragment)disciplinaEntregaTab.fragment;
		if(questionsTabFragment!=null && questionsTabFragment.changed){
			return true;
		}
		
		// Only the first ganchoQtd entries are checked. The same bound applies to the bandeja,
		// vasca and geladeira loops below.
		for (int i = 0; i < ganchoQtd; i++) {
			FragmentTab tab = ganchoTabs[i];
			if(tab!=null){
				GroupTableFragment gf = (GroupTableFragment) tab.fragment;
				if(gf!=null && gf.changed){
					return true;
				}
			}
		}
		
		for (int i = 0; i < bandejaQtd; i++) {
			FragmentTab tab = bandejaTabs[i];
			if(tab!=null){
				GroupTableFragment df = (GroupTableFragment) tab.fragment;
				if(df!=null && df.changed){
					return true;
				}
			}
		}

		for (int i = 0; i < vascaQtd; i++) {
			FragmentTab tab = vascaTabs[i];
			if(tab!=null){
				GroupTableFragment df = (GroupTableFragment) tab.fragment;
				if(df!=null && df.changed){
					return true;
				}
			}
		}
		
		for (int i = 0; i < geladeiraQtd; i++) {
			FragmentTab tab = geladeiraTabs[i];
			if(tab!=null){
				GroupTableFragment df = (GroupTableFragment) tab.fragment;
				if(df!=null && df.changed){
					return true;
				}
			}
		}
		
		ReportTabFragment reportTabFragment = (ReportTabFragment) precosTab.fragment;
		if(reportTabFragment!=null && reportTabFragment.changed){
			return true;
		}
		RadioScaleFragment radioScaleFragment = (RadioScaleFragment) npsTab.fragment;
		return radioScaleFragment!=null && radioScaleFragment.changed;
	}
	

}
