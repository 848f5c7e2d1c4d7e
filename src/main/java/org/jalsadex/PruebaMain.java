/*
 * Command-line entry point that opens a PKCS#11 token and signs one PDF with FirmaPDF. Arguments
 * are the PIN, the source path, the destination path and optional driver library paths, each
 * falling back to a default when missing. Signing exceptions are printed, and the token is
 * released in every case.
 */
package org.jalsadex;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.security.MakeSignature;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

public class PruebaMain {

    public static void main(String[] args) {

        TokenWrapper token = new TokenWrapper();

        String[] driverPath = {"C:\\Windows\\System32\\bit4ipki.dll","C:\\Windows\\System32\\eTPKCS11.dll"};
        // A fourth or later argument replaces the whole default driver list, taking every argument
        // from index 3 to the end.
        if (args.length > 3)
            driverPath = Arrays.copyOfRange(args, 3, args.length);
        token.setDriverPath(driverPath);
        String pass = args.length > 0 ? args[0] : "<TOKEN_PIN>";
        // The result is printed but not checked, so signing is attempted even when initialization
        // did not succeed.
        TokenWrapper.RESULTADOS_TOKEN resultadoInicializacion = token.initToken(pass);
        System.out.println(resultadoInicializacion);

        boolean visible = true;

        boolean lastPage = true;

        int cantidadFirmas = 1;

        String fieldName = null;

        boolean bloquear = true;

        String fileToSign = args.length > 1 ? args[1] : "C:\\Users\\usuario\\Documents\\firma\\1002556943.pdf";

        String fileDestino = args.length > 2 ? args[2] : "C:\\Users\\usuario\\Documents\\firma\\F1002556943.pdf";

        FirmaPDF firmador = new FirmaPDF(token);
        try{
            // Uses SHA-256 with the CAdES standard and passes the local flags and counts in
            // FirmaPDF's positional order.
            firmador.signWithTokenFromFile(fileToSign, fileDestino, "SHA-256", MakeSignature.CryptoStandard.CADES,
                    true, bloquear,fieldName, cantidadFirmas, visible, lastPage,false);
        }catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        // Reached after all three caught exception types as well, so the token is destroyed
        // whether or not signing succeeded.
        token.destroy();
    }
}
