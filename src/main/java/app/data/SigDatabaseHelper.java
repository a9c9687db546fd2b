/*
 * Owns the local SQLite file "sig.db". It creates the schema, rebuilds it on upgrade, and offers
 * reads and writes for clients, promoters, evaluations with their container and image rows, and
 * three single-row settings kept at _id 1 (state JSON, maturation definition, weights).
 * Evaluations are saved in one transaction that also prunes orphaned rows and older transmitted
 * rows. getEvaluations turns evaluations into a JSONArray and can limit them to tx=0, the pending
 * rows countPendingEvaluations counts. Every data method opens the database through
 * getWritableDatabase.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SigDatabaseHelper extends SQLiteOpenHelper {

	public SigDatabaseHelper(Context context) {
		// 42 is the schema version handed to SQLiteOpenHelper; raising it triggers onUpgrade,
		// which drops every table and its data.
		super(context, "sig.db", null, 42);
		Log.w("AvDb", "Iniciando db");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.w("AvDb", "Criando db");
		db.execSQL("PRAGMA encoding=\"UTF-8\"");
		// codigo is UNIQUE, so saveClient with an existing code fails and returns -1 rather than
		// replacing the row. The comercio_ and entrega_ counters default to 0.
		db.execSQL(
				"CREATE TABLE clientes"
						+ "("
						+ "_id INTEGER PRIMARY KEY, "
						+ "codigo INTEGER UNIQUE, "
						+ "nome TEXT NOT NULL, "
						+ "end TEXT NOT NULL, "
						+ "bairro TEXT NOT NULL, "
						+ "cidade TEXT NOT NULL, "
						+ "uf TEXT NOT NULL, "
						+ "gancho_qtde INTEGER NOT NULL, "
						+ "bandeja_qtde INTEGER NOT NULL, "
						+ "vasca_qtde INTEGER NOT NULL, "
						+ "geladeira_qtde INTEGER NOT NULL, "
						+ "cont TEXT NOT NULL, "
						+ "hr_promotor TEXT, "
						+ "hr_entrega TEXT, "
						+ "atendente TEXT, "
						+ "promotor INTEGER, " // Codigo do promotor
						+ "entrega_prata INTEGER NOT NULL DEFAULT 0, "
						+ "entrega_nanica INTEGER NOT NULL DEFAULT 0, "
						+ "entrega_outras INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_mamao INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_nanica INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_pacovan INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_prata_ana INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_comprida INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_ouro INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_bmaca INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_outras INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_manga_palmier INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_manga_tommy INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_manga_rosa INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_manga_keitt INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_mamao_formosa INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_manga_golden INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_manga_potymosa INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_banana_missouri INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_uva_italia INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_uva_niagara INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_uva_benitaka INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_uva_escura INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_uva_verde INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_uva_especiais INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_laranja_pera INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_tangerina INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_kiwi INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_ameixa INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_maca_nac_ver INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_maca_verde_imp INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_maca_arg_ver INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_peras INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_abacate INTEGER NOT NULL DEFAULT 0, "
						+ "comercio_limao INTEGER NOT NULL DEFAULT 0, "
						+ "tp TEXT, "
						+ "tra TEXT, "
						+ "cod_cl_cont INTEGER NULL "
						+ ")");

		// codigo is UNIQUE here too, so insertPromotor returns -1 for a repeated code.
		db.execSQL("CREATE TABLE promotor" + "(" + "_id INTEGER PRIMARY KEY, " + "codigo INTEGER UNIQUE, " + "nome TEXT NOT NULL " + ")");

		// A second evaluation with the same data and cliente deletes the earlier row instead of
		// failing. hora is filled with local time at insert, and tx starts at 0.
		db.execSQL(
				"CREATE TABLE avaliacao"
						+ "("
						+ "_id INTEGER PRIMARY KEY, "
						+ "data TEXT NOT NULL, "
						+ "cliente INTEGER, "
						+ "promotor INTEGER, "
						+ "promotor2 INTEGER, "
						+ "est_pr INTEGER,"
						+ "est_na INTEGER,"
						+ "cr_pr INTEGER,"
						+ "cr_na INTEGER,"
						+ "cr_ou INTEGER,"
						+ "c1_pr INTEGER,"
						+ "c1_na INTEGER,"
						+ "c1_ou INTEGER,"
						+ "c2_pr INTEGER,"
						+ "c2_na INTEGER,"
						+ "c2_ou INTEGER,"
						+ "c3_pr INTEGER,"
						+ "c3_na INTEGER,"
						+ "c3_ou INTEGER,"
						+ "c4_pr INTEGER,"
						+ "c4_na INTEGER,"
						+ "c4_ou INTEGER,"
						+ "c5_pr INTEGER,"
						+ "c5_na INTEGER,"
						+ "c5_ou INTEGER,"
						+ "c6_pr INTEGER,"
						+ "c6_na INTEGER,"
						+ "c6_ou INTEGER,"
						+ "c7_pr INTEGER,"
						+ "c7_na INTEGER,"
						+ "c7_ou INTEGER,"
						+ "ruptura_pr INTEGER,"
						+ "ruptura_na INTEGER,"
						+ "dop INTEGER,"
						+ "doe INTEGER,"
						+ "gancho INTEGER,"
						+ "bandeja INTEGER,"
						+ "vasca INTEGER,"
						+ "geladeira INTEGER,"
						+ "maturacao TEXT, "
						+ "mat_obs TEXT, "
						+ "cont_obs TEXT, "
						+ "dop_obs TEXT, "
						+ "doe_obs TEXT, "
						+ "gancho_obs TEXT, "
						+ "bandeja_obs TEXT, "
						+ "vasca_obs TEXT, "
						+ "geladeira_obs TEXT, "
						+ "hora TEXT DEFAULT (time('now', 'localtime')), "
						+ "tx INTEGER DEFAULT 0," // Transmitido
						+ "prata INTEGER DEFAULT 0,"
						+ "nanica INTEGER DEFAULT 0,"
						+ "outras INTEGER DEFAULT 0,"
						+ "climatizacao TEXT, "
						+ "climatizacao_obs TEXT, "
						+ "ruptura TEXT, "
						+ "ruptura_obs TEXT, "
						+ "estoque TEXT, "
						+ "estoque_obs TEXT, "
						+ "cont_extra TEXT, "
						+ "estoque_gf TEXT, "
						+ "precos TEXT, "
						+ "nps TEXT, "
						+ "UNIQUE(data,cliente) ON CONFLICT REPLACE " // Unico por cliente e data
						+ ")");
		// SQLite enforces the av reference only when foreign keys are enabled, so saveEvaluation
		// deletes rows whose evaluation is gone by hand. UNIQUE(av,contentor) makes a second row
		// with the same contentor for one evaluation fail to insert.
		db.execSQL(
				"CREATE TABLE contentor"
						+ "("
						+ "_id INTEGER PRIMARY KEY, "
						+ "av INTEGER REFERENCES avaliacao, " // Foreign Key
						+ "contentor INTEGER ,"
						+ "loja INTEGER, "
						+ "cbordo INTEGER, "
						+ "cont_qtd_max INTEGER, "
						+ "nao_av INTEGER, "
						+ "UNIQUE (av,contentor)" + ")");

		// Holds one JSON definition at _id 1, written by saveMaturationDef and parsed by
		// getMaturationDef.
		db.execSQL(
				"CREATE TABLE maturacao"
						+ "("
						+ "_id INTEGER PRIMARY KEY, "
						+ "def TEXT NOT NULL " + ")");

		// Image rows tied to an evaluation through av, each with a tag and the image stored as
		// TEXT.
		db.execSQL(
				"CREATE TABLE img" 
						+ "("
						+ "_id INTEGER PRIMARY KEY, "
						+ "av INTEGER REFERENCES avaliacao, " 
						+ "tag TEXT," 
						+ "img TEXT " 
						+ ")");

		// Single-row store for the state JSON string at _id 1.
		db.execSQL(
				"CREATE TABLE estado" 
						+ "(" 
						+ "_id INTEGER PRIMARY KEY, " 
						+ "json TEXT" 
						+ ")");

		// Single row at _id 1 holding one integer weight per evaluated item; every column is NOT
		// NULL, which saveWeights meets by defaulting missing keys to 0.
		db.execSQL(
				"CREATE TABLE peso" + "(" 
						+ "_id INTEGER PRIMARY KEY, " 
						+ "maturacao INTEGER NOT NULL, " 
						+ "estoque INTEGER NOT NULL, "
						+ "climatizacao INTEGER NOT NULL, " 
						+ "ruptura INTEGER NOT NULL, " 
						+ "contentores INTEGER NOT NULL, " 
						+ "dop INTEGER NOT NULL, " 
						+ "doe INTEGER NOT NULL, " 
						+ "gancho INTEGER NOT NULL, " 
						+ "bandeja INTEGER NOT NULL, " 
						+ "vasca INTEGER NOT NULL " + ")");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("AvDb", "Upgrade db");
		// An upgrade discards every table, including untransmitted evaluations, and then rebuilds
		// them through onCreate. This list must name every table onCreate creates, or the CREATE
		// for a missed table would fail.
		db.execSQL("DROP TABLE IF EXISTS clientes");
		db.execSQL("DROP TABLE IF EXISTS promotor");
		db.execSQL("DROP TABLE IF EXISTS contentor");
		db.execSQL("DROP TABLE IF EXISTS avaliacao");
		db.execSQL("DROP TABLE IF EXISTS maturacao");
		db.execSQL("DROP TABLE IF EXISTS img");
		db.execSQL("DROP TABLE IF EXISTS estado");
		db.execSQL("DROP TABLE IF EXISTS peso");
		this.onCreate(db);
	}

	public Cursor getClientsCursor() {
		SQLiteDatabase db = this.getWritableDatabase();
		// nome gets the date of the client's latest evaluation appended as dd/mm/yyyy, or nothing
		// when the client has none. If data is not in a form strftime accepts, the subquery yields
		// NULL and COALESCE drops the suffix. Evaluations link to clients by avaliacao.cliente =
		// clientes.codigo, not by _id. The sort follows the client name whether nome resolves to
		// the alias or the column, since the alias starts with the name. The cursor is returned
		// open, and the caller must close it.
		Cursor mCursor = db.rawQuery(
				"SELECT _id,codigo,"
						+ "(nome||COALESCE((SELECT ' <<< Ultima Avaliação: '||strftime('%d/%m/%Y',data)||' >>>' FROM avaliacao WHERE cliente=codigo ORDER BY data DESC LIMIT 1), ''))"
						+ " AS nome,"
						+ "end,bairro,cidade,uf,gancho_qtde,bandeja_qtde,vasca_qtde,cont,hr_promotor,hr_entrega,entrega_prata,"
						+ "entrega_nanica,entrega_outras,atendente,comercio_mamao,comercio_nanica,comercio_pacovan,comercio_prata_ana,comercio_comprida,"
						+ "comercio_ouro,comercio_bmaca,comercio_outras,tp,tra,cod_cl_cont,geladeira_qtde,comercio_manga_palmier,comercio_manga_tommy,comercio_manga_rosa,comercio_manga_keitt,"
						+ "comercio_mamao_formosa,comercio_manga_golden,comercio_manga_potymosa,comercio_banana_missouri,comercio_uva_italia,comercio_uva_niagara,"
						+ "comercio_uva_benitaka,comercio_uva_escura,comercio_uva_verde,comercio_uva_especiais,comercio_laranja_pera,comercio_tangerina,comercio_kiwi,"
						+ "comercio_ameixa,comercio_maca_nac_ver,comercio_maca_verde_imp,comercio_maca_arg_ver,comercio_peras,comercio_abacate,comercio_limao,"
						+ "promotor FROM clientes ORDER BY nome", null);
		return mCursor;
	}

	public Cursor getPromotorsCursor() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Prepends a placeholder row with _id 0 and codigo 0. Its SUBQUERY_TIPO of 0, against 1
		// for real rows, keeps it first, ahead of the promoters sorted by nome.
		Cursor mCursor = db.rawQuery("SELECT 0 AS _id"
				+ ",0 AS codigo"
				+ ",'-- IGNORAR SELEÇÃO --' AS nome"
				+ ",0 AS SUBQUERY_TIPO"
				+ " UNION ALL"
				+ " SELECT _id,codigo,nome,1 AS SUBQUERY_TIPO"
				+ " FROM promotor"
				+ " ORDER BY SUBQUERY_TIPO, nome", null);
		return mCursor;
	}

	public JSONArray getEvaluations(boolean nonTransmitted) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The extra last column packs each container as contentor,loja,cbordo,cont_qtd_max,nao_av
		// and joins containers with '~', e.g. two give "1,1,0,5,0~2,0,1,5,0". A container with any
		// NULL field drops out, because || with NULL yields NULL and GROUP_CONCAT skips it. With
		// no containers the column is NULL. Passing false returns every evaluation; either way
		// rows are ordered by data as text.
		Cursor mCursor = db.rawQuery("SELECT *, \t"
				+ "(SELECT GROUP_CONCAT(contentor||','||loja||','||cbordo||','||cont_qtd_max||','||nao_av, '~') AS cont FROM contentor WHERE av=avaliacao._id) "
				+ "FROM avaliacao "
				+ (nonTransmitted ? "WHERE tx=0 " : "")
				+ "ORDER BY "
				+ "data", null);
		// Stays null when the query returns no rows, so callers get null rather than an empty
		// array.
		JSONArray arr = null;

		try {
			if (mCursor != null) {
				if (mCursor.getCount() > 0) {
					if (mCursor.moveToFirst()) {
						arr = new JSONArray();
						int colInt = 0;
						int colCount = mCursor.getColumnCount();
						do {
							JSONObject obj = new JSONObject();
							for (int col = 0; col < colCount; col++) {
								int tipo = mCursor.getType(col);
								// a ultima coluna e a subconsulta dos contentores
								String name = (col == colCount - 1 ? "cont" : mCursor.getColumnName(col));
								// BLOB columns are left out and NULLs become empty strings, so no
								// value in the JSON is null. Integers go through getInt, which
								// keeps only 32 bits of larger values.
								switch (tipo) {
									case Cursor.FIELD_TYPE_INTEGER:
										colInt = mCursor.getInt(col);
										obj.put(name, colInt);
										break;

									case Cursor.FIELD_TYPE_FLOAT:
										obj.put(name, mCursor.getFloat(col));
										break;

									case Cursor.FIELD_TYPE_STRING:
										obj.put(name, mCursor.getString(col));
										break;

									case Cursor.FIELD_TYPE_BLOB:
										break;

									case Cursor.FIELD_TYPE_NULL:
										obj.put(name, "");
										break;

								}
							}
							arr.put(obj);
						} while (mCursor.moveToNext());
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// A failure such as a JSONException from put returns the rows gathered so far, or null
			// if none were.
			return arr;
		}

		try {
			// The close sits in its own try, so a failing close still lets the built array be
			// returned.
			mCursor.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return arr;
	}

	public boolean clearClients() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns false when the table was already empty.
		int nr = db.delete("clientes", null, null);
		return nr > 0;
	}

	public int countClients() {
		SQLiteDatabase db = this.getWritableDatabase();
		int nr = 0;
		// Yields 0 if the query returns no row.
		Cursor mCursor = db.rawQuery("SELECT COUNT(*) FROM clientes", null);
		if ((mCursor != null) && mCursor.moveToFirst()) {
			nr = mCursor.getInt(0);
		}
		if (mCursor != null)
			mCursor.close();
		return nr;
	}

	public boolean clearPromoters() {
		SQLiteDatabase db = this.getWritableDatabase();
		int nr = db.delete("promotor", null, null);
		return nr > 0;
	}

	public long insertPromotor(final int code, final String name) {
		ContentValues v = new ContentValues();
		v.put("codigo", code);
		v.put("nome", name);

		SQLiteDatabase db = this.getWritableDatabase();
		// Returns the new rowid, or -1 when the insert fails, e.g. a duplicate codigo or a null
		// name against the NOT NULL nome column.
		long id = db.insert("promotor", null, v);
		return id;
	}

	/**
	 * Arguments are positional, so callers must keep this exact order. cod_cl_cont arrives as a
	 * String for an INTEGER column, and SQLite's type affinity stores numeric text as an integer.
	 * The method returns -1 if codigo already exists or if a NOT NULL text such as nome, end or
	 * cont is null.
	 */
	public long saveClient(int codigo, String nome, String end, String bairro, String cidade, String uf, int gancho_qtde, int bandeja_qtde, int vasca_qtde,
			String cont, String hr_promotor, String hr_entrega, String atendente, int entrega_prata, int entrega_nanica, int entrega_outras, int comercio_mamao,
			int comercio_nanica, int comercio_pacovan, int comercio_prata_ana, int comercio_comprida, int comercio_ouro, int comercio_bmaca,
			int comercio_outras,
			int comercio_manga_palmier, int comercio_manga_tommy, int comercio_manga_rosa, int comercio_manga_keitt, int comercio_mamao_formosa,
			int comercio_manga_golden, int comercio_manga_potymosa, int comercio_banana_missouri, int comercio_uva_italia, int comercio_uva_niagara,
			int comercio_uva_benitaka, int comercio_uva_escura, int comercio_uva_verde, int comercio_uva_especiais, int comercio_laranja_pera,
			int comercio_tangerina, int comercio_kiwi, int comercio_ameixa, int comercio_maca_nac_ver, int comercio_maca_verde_imp, int comercio_maca_arg_ver,
			int comercio_peras, int comercio_abacate, int comercio_limao, String tp, String tra, String cod_cl_cont, int geladeira_qtde, int promotor) {

		ContentValues v = new ContentValues();
		v.put("codigo", codigo);
		v.put("nome", nome);
		v.put("end", end);
		v.put("bairro", bairro);
		v.put("cidade", cidade);
		v.put("uf", uf);
		v.put("gancho_qtde", gancho_qtde);
		v.put("bandeja_qtde", bandeja_qtde);
		v.put("vasca_qtde", vasca_qtde);
		v.put("cont", cont);
		v.put("hr_promotor", hr_promotor);
		v.put("hr_entrega", hr_entrega);
		v.put("atendente", atendente);
		v.put("entrega_prata", entrega_prata);
		v.put("entrega_nanica", entrega_nanica);
		v.put("entrega_outras", entrega_outras);
		v.put("comercio_mamao", comercio_mamao);
		v.put("comercio_nanica", comercio_nanica);
		v.put("comercio_pacovan", comercio_pacovan);
		v.put("comercio_prata_ana", comercio_prata_ana);
		v.put("comercio_comprida", comercio_comprida);
		v.put("comercio_ouro", comercio_ouro);
		v.put("comercio_bmaca", comercio_bmaca);
		v.put("comercio_outras", comercio_outras);
		v.put("comercio_manga_palmier", comercio_manga_palmier);
		v.put("comercio_manga_tommy", comercio_manga_tommy);
		v.put("comercio_manga_rosa", comercio_manga_rosa);
		v.put("comercio_manga_keitt", comercio_manga_keitt);
		v.put("comercio_mamao_formosa", comercio_mamao_formosa);
		v.put("comercio_manga_golden", comercio_manga_golden);
		v.put("comercio_manga_potymosa", comercio_manga_potymosa);
		v.put("comercio_banana_missouri", comercio_banana_missouri);
		v.put("comercio_uva_italia", comercio_uva_italia);
		v.put("comercio_uva_niagara", comercio_uva_niagara);
		v.put("comercio_uva_benitaka", comercio_uva_benitaka);
		v.put("comercio_uva_escura", comercio_uva_escura);
		v.put("comercio_uva_verde", comercio_uva_verde);
		v.put("comercio_uva_especiais", comercio_uva_especiais);
		v.put("comercio_laranja_pera", comercio_laranja_pera);
		v.put("comercio_tangerina", comercio_tangerina);
		v.put("comercio_kiwi", comercio_kiwi);
		v.put("comercio_ameixa", comercio_ameixa);
		v.put("comercio_maca_nac_ver", comercio_maca_nac_ver);
		v.put("comercio_maca_verde_imp", comercio_maca_verde_imp);
		v.put("comercio_maca_arg_ver", comercio_maca_arg_ver);
		v.put("comercio_peras", comercio_peras);
		v.put("comercio_abacate", comercio_abacate);
		v.put("comercio_limao", comercio_limao);
		v.put("tp", tp);
		v.put("tra", tra);
		v.put("cod_cl_cont", cod_cl_cont);
		v.put("geladeira_qtde", geladeira_qtde);
		v.put("promotor", promotor);

		SQLiteDatabase db = this.getWritableDatabase();
		long id = db.insert("clientes", null, v);
		return id;
	}

	public String getStateJson() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns null when the state row was never saved, and also when its stored json is NULL.
		Cursor mCursor = db.rawQuery("SELECT json FROM estado WHERE _id=1", null);
		if ((mCursor != null) && mCursor.moveToFirst()) {
			String s = mCursor.getString(0);
			mCursor.close();
			return s;
		}
		else {
			if (mCursor != null)
				mCursor.close();
			return null;
		}
	}

	public long saveStateJson(String json) {
		ContentValues v = new ContentValues();
		v.put("_id", 1);
		v.put("json", json);

		SQLiteDatabase db = this.getWritableDatabase();
		// replace removes any row with the same _id before inserting, so _id 1 keeps only the
		// latest JSON. It returns that rowid, or -1 on failure.
		long id = db.replace("estado", null, v);
		return id;
	}

	public JSONObject getMaturationDef() throws JSONException {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor mCursor = db.rawQuery("SELECT def FROM maturacao WHERE _id=1", null);
		if ((mCursor != null) && mCursor.moveToFirst()) {
			String s = mCursor.getString(0);
			mCursor.close();
			// Malformed stored text makes the parse throw JSONException, which the method passes
			// on; the cursor is already closed by then.
			JSONObject def = new JSONObject(s);
			return def;
		}
		else {
			if (mCursor != null)
				mCursor.close();
			return null;
		}
	}

	public long saveMaturationDef(JSONObject def) {
		ContentValues v = new ContentValues();
		v.put("_id", 1);
		// def must be non-null; its toString text is what getMaturationDef parses back.
		v.put("def", def.toString());

		SQLiteDatabase db = this.getWritableDatabase();
		long id = db.replace("maturacao", null, v);
		return id;
	}

	/**
	 * Writes one evaluation with its container and image rows in a single transaction and returns
	 * the new avaliacao rowid, or -1 if that insert fails. Each ContentValues in contentors and
	 * images receives the av key in place, so the caller's objects are changed.
	 */
	public long saveEvaluation(ContentValues av, ContentValues[] contentors, ContentValues[] images) {

		SQLiteDatabase db = this.getWritableDatabase();
		long saved = -1;
		try {
			db.beginTransaction(); // Inicia a transacao

			// With ON CONFLICT REPLACE on (data,cliente), this insert succeeds over an existing
			// evaluation for the same pair by removing that evaluation first.
			saved = db.insert("avaliacao", null, av);

			if (saved == -1) { // falhou?
				// finally still runs on this return, and because setTransactionSuccessful was
				// never called, endTransaction rolls the transaction back.
				return -1;
			}

			// CONTENTOR
			if (contentors != null) {
				for (final ContentValues c : contentors) {
					c.put("av", saved);
					// Per-row results are not checked, so a failed container or image insert does
					// not abort the transaction.
					db.insert("contentor", null, c);
				}
			}

			// IMAGES
			if (images != null) {
				for (final ContentValues i : images) {
					i.put("av", saved);
					db.insert("img", null, i);
				}
			}

			// An evaluation of the same data and cliente was replaced by this one; its contentor and
			// img rows go with it.
			db.delete("contentor", "av NOT IN (SELECT _id FROM avaliacao)", null);
			db.delete("img", "av NOT IN (SELECT _id FROM avaliacao)", null);

			// LIMPA CONTENTORES, IMAGES E AVALIACOES JA TRANSMITIDOS ANTERIORES A DATA DESTA AVALIACAO
			db.delete("contentor", "av IN (SELECT _id FROM avaliacao WHERE data < ? AND tx = 1)", new String[] { av.getAsString("data") });
			db.delete("img", "av IN (SELECT _id FROM avaliacao WHERE data < ? AND tx = 1)", new String[] { av.getAsString("data") });
			db.delete("avaliacao", "data < ? AND tx = 1", new String[] { av.getAsString("data") });

			// Reached only when nothing threw; any exception rolls back every step, cleanup
			// deletes included.
			db.setTransactionSuccessful(); // confirma a transacao

		}
		finally {
			db.endTransaction(); // finaliza com sucesso ou nao
		}
		return saved;
	}

	
	
	public int countPendingEvaluations() {
		SQLiteDatabase db = this.getWritableDatabase();
		int nr = 0;
		// Counts the same tx=0 rows that getEvaluations(true) returns.
		Cursor mCursor = db.rawQuery("SELECT COUNT(*) FROM avaliacao WHERE tx = 0", null);
		if ((mCursor != null) && mCursor.moveToFirst()) {
			nr = mCursor.getInt(0);
		}
		if (mCursor != null)
			mCursor.close();
		return nr;
	}

	public JSONObject getWeights() throws JSONException {
		SQLiteDatabase db = this.getWritableDatabase();
		// The column order here fixes the getInt indexes below, so adding a weight means changing
		// both. The method returns null when no weights row exists.
		Cursor mCursor = db.rawQuery("SELECT maturacao,estoque,climatizacao,ruptura,contentores,dop,doe,gancho,bandeja,vasca FROM peso WHERE _id=1", null);
		if (mCursor != null) {
			if (mCursor.moveToFirst()) {
				JSONObject o = new JSONObject();
				o.put("maturacao", mCursor.getInt(0));
				o.put("estoque", mCursor.getInt(1));
				o.put("climatizacao", mCursor.getInt(2));
				o.put("ruptura", mCursor.getInt(3));
				o.put("contentores", mCursor.getInt(4));
				o.put("dop", mCursor.getInt(5));
				o.put("doe", mCursor.getInt(6));
				o.put("gancho", mCursor.getInt(7));
				o.put("bandeja", mCursor.getInt(8));
				o.put("vasca", mCursor.getInt(9));
				mCursor.close();
				return o;
			}
			mCursor.close();
		}
		return null;
	}

	public long saveWeights(final JSONObject o) {
		ContentValues v = new ContentValues();
		v.put("_id", 1);
		// Missing or non-numeric keys become 0, which satisfies the NOT NULL columns; e.g.
		// {"estoque":3} stores 3 for estoque and 0 for the other nine.
		v.put("maturacao", o.optInt("maturacao", 0));
		v.put("estoque", o.optInt("estoque", 0));
		v.put("climatizacao", o.optInt("climatizacao", 0));
		v.put("ruptura", o.optInt("ruptura", 0));
		v.put("contentores", o.optInt("contentores", 0));
		v.put("dop", o.optInt("dop", 0));
		v.put("doe", o.optInt("doe", 0));
		v.put("gancho", o.optInt("gancho", 0));
		v.put("bandeja", o.optInt("bandeja", 0));
		v.put("vasca", o.optInt("vasca", 0));

		SQLiteDatabase db = this.getWritableDatabase();
		// replace keeps a single weights row at _id 1.
		long id = db.replace("peso", null, v);
		return id;
	}

}
