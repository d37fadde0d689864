package br.com.jalnevan.cadif;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Uploads files to the online catalogue's FTP server (commons-net), in passive mode and binary.
 */
public class FTP_Client {
	private FTPClient ftp = new FTPClient();

	public boolean Conectar(String host, String usuario, String senha, int porta) {
		try {
			ftp.connect(host, porta);

			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
				ftp.disconnect();
				return false;
			}

			if (!ftp.login(usuario, senha)) {
				ftp.disconnect();
				return false;
			}

			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();

			return true;
		} catch (Exception e) {
			Log.e("FTP_Client", "Conectar: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Sends the local file to the remote path, then closes the connection. False when not
	 * connected or when the server refuses the file.
	 */
	public boolean Upload(String caminhoLocal, String caminhoRemoto) {
		boolean sucesso = false;

		if (!ftp.isConnected())
			return false;

		InputStream in = null;

		try {
			in = new FileInputStream(caminhoLocal);
			sucesso = ftp.storeFile(caminhoRemoto, in);
		} catch (Exception e) {
			Log.e("FTP_Client", "Upload: " + e.getMessage());
			sucesso = false;
		} finally {
			try {
				if (in != null)
					in.close();
				ftp.logout();
				ftp.disconnect();
			} catch (Exception e) {
				Log.e("FTP_Client", "Upload: " + e.getMessage());
			}
		}

		return sucesso;
	}
}
