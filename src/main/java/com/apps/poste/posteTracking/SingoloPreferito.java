package com.apps.poste.posteTracking;

/**
 * Una ricerca recente: il codice della spedizione e la sua descrizione.
 */
public class SingoloPreferito {
	private String codice;
	private String descrizione;

	public SingoloPreferito(String codice, String descrizione) {
		this.codice = codice;
		this.descrizione = descrizione;
	}

	public String getCodice() {
		return codice;
	}

	public String getDescrizione() {
		return descrizione;
	}
}
