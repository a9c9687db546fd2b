package br.com.selvotor.ssavteccom;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import common.Colors;
import common.Ids;
import common.Layouts;
import app.data.ProgressDialogFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements NovaAvaliacaoDialog.NovaAvaliacaoListener, QuestaoDialog.QuestaoListener {

	private WebView webView;
	String clienteInfo;
	long codigoPromotor;
	long codigoPromotor2;
	long startTime;
	String data;
	TextView gradeLabel;
	int vascaQtd;
	int bandejaQtd;
	int[] entregaFrutas;
	int selectedIndex;
	TabHandler tabHandler;

	public interface StateProvider {
		public Bundle saveState();
	}

	public static class ContentoresFragment extends Fragment implements StateProvider {

		View rootView;
		TableLayout table;
		boolean changed;
		Bundle state;
		ToggleButton limposToggle;

		/*
		 * Table rows: header at 0, one row per contentor from 1 up to getChildCount() - 3,
		 * the last row holds the grade label and the load button.
		 */
		@Override
		public Bundle saveState() {
			TableLayout table = this.table;
			if (table == null) {
				return null;
			}
			if (state == null) {
				state = new Bundle();
				if (getArguments() != null && getArguments().getBundle("estado") != null) {
					state.putString("obs", getArguments().getBundle("estado").getString("obs"));
					state.putString("img", getArguments().getBundle("estado").getString("img"));
					state.putInt("img_cur", getArguments().getBundle("estado").getInt("img_cur"));
					state.putInt("contLimpos", getArguments().getBundle("estado").getInt("contLimpos"));
				}
			}
			for (int row = table.getChildCount() - 3; row >= 1; row--) {
				TableRow tableRow = (TableRow) table.getChildAt(row);
				TextView name = (TextView) tableRow.getChildAt(0);
				EditText countField = (EditText) tableRow.getChildAt(1);
				EditText stockField = (EditText) tableRow.getChildAt(2);
				EditText maxField = (EditText) tableRow.getChildAt(3);
				CheckBox check = (CheckBox) tableRow.getChildAt(5);
				boolean checked = check.isChecked();
				state.putString("cont_" + row, name.getText().toString());
				state.putString("id_" + row, name.getTag().toString());
				state.putString("ed1_" + row, checked ? "0" : countField.getText().toString());
				state.putString("ed2_" + row, checked ? "0" : stockField.getText().toString());
				state.putString("ed3_" + row, checked ? "0" : maxField.getText().toString());
				state.putBoolean("c_" + row, check.isChecked());
			}
			state.putBoolean("alterado", changed);
			state.putInt("rowCount", table.getChildCount() - 3);
			state.putString("nota",
					((TextView) ((TableRow) table.getChildAt(table.getChildCount() - 1)).getChildAt(0)).getText()
					.toString());
			state.putInt("contLimpos", Integer.parseInt(limposToggle.getTag().toString()));
			return state;
		}

		/*
		 * Grade from 0 to 10: each checked-out row scores a point when the count matches the stock
		 * and another when the count does not exceed the maximum.
		 */
		public void updateGrade() {
			TableLayout table = this.table;
			if (table == null) {
				return;
			}
			int total = 0;
			int hits = 0;
			for (int row = table.getChildCount() - 3; row >= 1; row--) {
				TableRow tableRow = (TableRow) table.getChildAt(row);
				EditText countField = (EditText) tableRow.getChildAt(1);
				EditText stockField = (EditText) tableRow.getChildAt(2);
				EditText maxField = (EditText) tableRow.getChildAt(3);
				TextView status = (TextView) tableRow.getChildAt(4);
				CheckBox check = (CheckBox) tableRow.getChildAt(5);
				status.setText("NOK");
				if (check.isChecked()) {
					continue;
				}
				int count;
				int partialTotal;
				try {
					count = Integer.parseInt(countField.getText().toString());
					partialTotal = total + 1;
				} catch (Exception e) {
					continue;
				}
				try {
					if (count == Integer.parseInt(stockField.getText().toString())) {
						hits++;
						status.setText("OK");
					}
					int max = Integer.parseInt(maxField.getText().toString());
					total += 2;
					if (count <= max) {
						hits++;
					}
				} catch (Exception e) {
					total = partialTotal;
				}
			}
			String grade = String.format("%.1f", Float.valueOf(total == 0 ? 0.0F : hits * 10.0F / total));
			((TextView) ((TableRow) table.getChildAt(table.getChildCount() - 1)).getChildAt(0)).setText("Nota: " + grade);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(Layouts.contentoresFragment, container, false);
			String contentores = getArguments() != null ? getArguments().getString("cont") : null;
			final String controle = getArguments() != null ? getArguments().getString("controle") : null;
			Bundle estado = getArguments() != null ? getArguments().getBundle("estado") : null;
			TableLayout layout = (TableLayout) rootView.findViewById(Ids.contentoresTable);
			table = layout;
			((Button) ((TableRow) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(1))
					.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (controle != null && controle.length() != 0 && !"0".equals(controle)) {
						new LoadSaldoTask().execute(new String[]{controle});
						return;
					}
					Toast.makeText(getActivity(),
							"Cliente sem associa\u00e7\u00e3o com controle de contentores", Toast.LENGTH_LONG).show();
				}
			});
			if (contentores != null) {
				try {
					JSONObject object = new JSONObject(contentores);
					Iterator<String> keys = object.keys();
					int row = 0;
					while (keys.hasNext()) {
						String id = keys.next();
						if (id != null && id.length() != 0) {
							row++;
							TableRow tableRow = (TableRow) inflater.inflate(Layouts.contentorRow, table, false);
							TextView name = (TextView) tableRow.getChildAt(0);
							EditText countField = (EditText) tableRow.getChildAt(1);
							EditText stockField = (EditText) tableRow.getChildAt(2);
							EditText maxField = (EditText) tableRow.getChildAt(3);
							TextView status = (TextView) tableRow.getChildAt(4);
							CheckBox check = (CheckBox) tableRow.getChildAt(5);
							if ((row & 1) == 0) {
								tableRow.setBackgroundColor(getResources().getColor(Colors.alternateRow));
							}
							name.setText(object.getString(id));
							name.setTag(id);
							if (estado != null) {
								countField.setText(estado.getString("ed1_" + row));
								maxField.setText(estado.getString("ed3_" + row));
							}
							TextWatcher watcher = new TextWatcher() {
								@Override
								public void afterTextChanged(Editable editable) {
									changed = true;
									updateGrade();
									((MainActivity) getActivity()).onEvaluationChanged();
								}

								@Override
								public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

								@Override
								public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
							};
							countField.addTextChangedListener(watcher);
							maxField.addTextChangedListener(watcher);
							if (estado != null) {
								stockField.setText(estado.getString("ed2_" + row));
								check.setChecked(estado.getBoolean("c_" + row));
							}
							stockField.addTextChangedListener(watcher);
							check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(CompoundButton button, boolean isChecked) {
									changed = true;
									updateGrade();
									((MainActivity) getActivity()).onEvaluationChanged();
								}
							});
							status.setText("NOK");
							table.addView(tableRow, row);
						}
					}
					int limposRow = row + 1;
					TableRow tableRow = (TableRow) inflater.inflate(Layouts.contentoresLimposRow, table, false);
					TextView label = (TextView) tableRow.getChildAt(0);
					limposToggle = (ToggleButton) tableRow.getChildAt(1);
					if ((limposRow & 1) == 0) {
						tableRow.setBackgroundColor(getResources().getColor(Colors.alternateRow));
					}
					label.setText("Contentores Limpos");
					CompoundButton.OnCheckedChangeListener limposListener = new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton button, boolean isChecked) {
							changed = true;
							// The tag cycles through 0..3; 2 is shown as not evaluated, 4 wraps back to 0
							int value = Integer.parseInt(button.getTag().toString()) + 1;
							ToggleButton toggle = (ToggleButton) button;
							if (value == 2) {
								toggle.setTextOff("N\u00c3O AVALIADO");
							} else if (value == 4) {
								toggle.setTextOff("NOK");
								value = 0;
							}
							toggle.setTag(String.valueOf(value));
							updateGrade();
							((MainActivity) getActivity()).onEvaluationChanged();
						}
					};
					int limpos;
					if (estado != null) {
						limpos = estado.getInt("contLimpos");
						if (limpos == 2) {
							limposToggle.setTextOff("N\u00c3O AVALIADO");
						}
						limposToggle.setChecked((limpos & 1) != 0);
					} else {
						limpos = 0;
					}
					limposToggle.setTag(String.valueOf(limpos));
					limposToggle.setOnCheckedChangeListener(limposListener);
					table.addView(tableRow, limposRow);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (estado != null) {
				changed = estado.getBoolean("alterado");
			}
			updateGrade();
			return rootView;
		}

		private class LoadSaldoTask extends AsyncTask<String, Void, String> {
			JSONObject result;
			ProgressDialogFragment progressDialog;
			int status = 0;

			private void publishStatus(final String message, final int progress, final int max) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.update(message, progress, max);
					}
				});
			}

			@Override
			protected String doInBackground(String... params) {
				HttpURLConnection connection = null;
				try {
					publishStatus("Conectando no servidor S.I.G.", 0, 0);
					connection = (HttpURLConnection) new URL("http://sig-server.example:7474/belem/sig/ugb_info.php?acao=contentores_saldo&id="
							+ URLEncoder.encode(params[0], "UTF-8")).openConnection();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					StringBuilder builder = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					// The server may wrap the JSON in parentheses
					if (builder.length() > 0 && builder.charAt(0) == '(' && builder.charAt(builder.length() - 1) == ')') {
						builder.deleteCharAt(0);
						builder.deleteCharAt(builder.length() - 1);
					}
					result = new JSONObject(builder.toString());
					return "OK";
				} catch (MalformedURLException e) {
					return "ERRO: " + e.toString();
				} catch (IOException e) {
					return "ERRO: falha E/S - " + e;
				} catch (JSONException e) {
					return "ERRO: formato inv\u00e1lido - " + e;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}

			@Override
			protected void onPostExecute(String message) {
				progressDialog.dismiss();
				if (message == null) {
					return;
				}
				if (!"OK".equals(message)) {
					Toast.makeText(getActivity(), "Falha carregando dados - " + message, Toast.LENGTH_SHORT).show();
					return;
				}
				String outcome;
				if (result != null) {
					try {
						outcome = result.getString("err");
						if (outcome.length() == 0) {
							JSONArray saldo = result.getJSONArray("ret");
							if (saldo != null && saldo.length() > 0) {
								TableLayout table = ContentoresFragment.this.table;
								if (table == null) {
									return;
								}
								for (int row = table.getChildCount() - 3; row >= 1; row--) {
									TableRow tableRow = (TableRow) table.getChildAt(row);
									TextView name = (TextView) tableRow.getChildAt(0);
									EditText stockField = (EditText) tableRow.getChildAt(2);
									EditText maxField = (EditText) tableRow.getChildAt(3);
									String nome = name.getText().toString().trim();
									for (int i = 0; i < saldo.length(); i++) {
										JSONObject item = saldo.getJSONObject(i);
										if (item.getString("nome").trim().equalsIgnoreCase(nome)) {
											stockField.setText(String.valueOf(item.getInt("estoque_real")));
											maxField.setText(String.valueOf(item.getInt("qtd_max")));
										}
									}
								}
								updateGrade();
							} else {
								message = "s/ dados";
							}
							outcome = message;
						}
					} catch (JSONException e) {
						outcome = e.getMessage();
					}
				} else {
					outcome = "falha";
				}
				if (!"OK".equals(outcome)) {
					Toast.makeText(getActivity(), "Falha carregando dados - " + outcome, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "Dados carregados com sucesso", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected void onPreExecute() {
				(progressDialog = new ProgressDialogFragment()).show(getFragmentManager(), "status");
			}
		}
	}
}
