/*
 * Generates and handles RSA material for over-the-air exchange. It creates a client RSA key pair
 * and a random 16-byte session key, then stores the encoded keys and the RSA-encrypted session key
 * in the tbParam table. It also encrypts a session key with a public key given as bytes and
 * rebuilds a private key from bytes. Data is cut into 16-byte pieces that are RSA-encrypted one by
 * one, and the decrypt side joins them back together. CombineMutiple and SplitMutiple turn an
 * array of ciphertexts into one flat byte array of 64-byte slots and back. Each exception is
 * printed and not rethrown, so callers may get null values or partly filled results.
 */
package nfc.ota;

import android.content.ContentValues;

import com.melrato.ble.lime.MyApp;
import com.melrato.keybutler.ota.storage.Infos;

import general.ssl.nfc.RSA_Encrypt;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.NoSuchPaddingException;

public class OTA_RSA_Handle {
    //============================<Generate the RSA Key & Encrypt the Session Key into byte array>===============
    public static void OTA_ClientPubKey(){
        ContentValues data_client = new ContentValues();
        SecureRandom random = new SecureRandom();
        try {
            // The new key pair is then read from the static fields public_k and private_k, so this
            // call must run first. If it fails, whatever keys those fields already hold are used.
            RSA_Encrypt.generateKey(random, 2048);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PublicKey ClientPubKey = RSA_Encrypt.public_k;
        PrivateKey ClientPriKey = RSA_Encrypt.private_k;
        byte[] db_PubKey = null, db_PriKey = null ;
        try {
            db_PubKey =RSA_Encrypt.ConvertPublicKeyToByte(ClientPubKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db_PriKey = RSA_Encrypt.ConvertPrivateKeyToByte(ClientPriKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same SecureRandom instance that seeded key generation also fills the 16-byte session
        // key.
        byte[] SessionKey = new byte[16];
        random.nextBytes(SessionKey);

        // 產生加密過後的 session key
        byte[] EnSessionKey = null;
        try {
            EnSessionKey = RSA_Encrypt.encrypt(SessionKey, ClientPubKey);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A step that failed above stores null under its column.
        data_client.put("PubKey", db_PubKey);
        data_client.put("PriKey", db_PriKey);
        data_client.put("EnSessionKey", EnSessionKey);
        // Writes the three columns in one "Update" call with an empty selection string, using the
        // app-wide context.
        Infos.singleton().W_db_Open("Update", "", null, MyApp.mContext, false, data_client, "tbParam");
    }

    public static byte[] OTA_Encryp_SessionKey(byte[] publicKey, byte[] SessionKey){
        PublicKey AdminPubKey = null;
        try {
            // If conversion fails, AdminPubKey stays null and the encrypt call below is still
            // attempted with it.
            AdminPubKey = RSA_Encrypt.ConvertPublicKeyToKey(publicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] Encryp_Seesion = null;
        try {
            Encryp_Seesion = RSA_Encrypt.encrypt(SessionKey, AdminPubKey);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return Encryp_Seesion;
    }

    public static PrivateKey Get_PrivateKey(byte[] byte_PriKey){
        PrivateKey PriKey = null;
        try {
            PriKey = RSA_Encrypt.getPrivateKey(byte_PriKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return PriKey;
    }

    /**
     * Each element of the result is one RSA ciphertext of at most 16 plaintext bytes. For example,
     * 40 input bytes give Qty 2 and left_byte 8, so there are three elements: two full blocks and
     * one of 8 bytes.
     */
    public static byte[][] MultiRSA_Encrypt(byte[] byte_data, PublicKey pub_key){

        // == Detect data quantity ==//
        int Qty = (byte_data.length / 16);
        int left_byte = (byte_data.length % 16);
        boolean LeftQty = false;
        byte[][] return_All;

        if (left_byte > 0) {
            LeftQty = true;
            return_All = new byte[Qty + 1][];
        } else {
            return_All = new byte[Qty][];
        }

        byte[] buffer = new byte[16];
        byte[] catch_data = null;
        for (int i = 0; i < Qty; i++) {
            for (int j = 0; j < 16; j++) {
                buffer[j] = byte_data[i * 16 + j];
            }
            try {
                // If encryption fails, catch_data keeps the previous block's ciphertext (or null
                // on the first block), and that value is stored here.
                catch_data = RSA_Encrypt.encrypt(buffer, pub_key);
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return_All[i] = catch_data;
        }

        if (LeftQty) {
            // A fresh buffer sized to the remainder keeps the last block from being padded with
            // stale bytes.
            buffer = new byte[left_byte];
            for (int j = 0; j < left_byte; j++) {
                buffer[j] = byte_data[Qty * 16 + j];
            }
            try {
                catch_data = RSA_Encrypt.encrypt(buffer, pub_key);
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return_All[Qty] = catch_data;
        }

        return return_All;
    }

    public static byte[] MultiRSA_Decrypt(byte[][] Get_data, PrivateKey pri_key){
        int data_len;
        // Each row starts as 16 zero bytes, which supplies the leading zeros when a shorter result
        // is right-aligned below.
        byte[][] Result_byte = new byte[Get_data.length][16];
        for (int i = 0; i < Get_data.length; i++) {
            try {
                byte[] temp_result = RSA_Encrypt.decrypt(Get_data[i], pri_key);
                // Null or empty output is replaced with 16 zero bytes, so the row keeps a full
                // 16-byte length.
                if(temp_result == null || temp_result.length == 0){
                    temp_result = new byte[16];
                }

                // restore leading zero bytes dropped by decryption in full blocks
                if (i < Get_data.length-1 && temp_result.length < 16) {
                    int k = 0;
                    for (int j = 16 - temp_result.length; j < 16; j++) {
                        Result_byte[i][j] = temp_result[k];
                        k++;
                    }
                } else {
                    // The final block keeps its decrypted length, which sets the total size. A
                    // full block that is not short is also stored as returned.
                    Result_byte[i] = temp_result;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // For example, three blocks whose last decrypts to 8 bytes give (3-1)*16 + 8 = 40 bytes.
        data_len = (Result_byte.length-1)*16 + Result_byte[Result_byte.length-1].length;
        byte[] Combine_data = new byte[data_len];
        for (int i = 0; i < Result_byte.length; i++) {
            for (int j = 0; j < Result_byte[i].length; j++) {
                // The offset uses the first row's length as the stride, which is 16 when that row
                // was zero-padded or came back at full length.
                Combine_data[Result_byte[0].length * i + j] = Result_byte[i][j];
            }
        }
        return Combine_data;
    }

    public static byte[] CombineMutiple(byte[][] Get_data){

        int data_len;
        // Each ciphertext gets a fixed 64-byte slot.
        data_len = Get_data.length * 64;
        byte[] byte_Combine = new byte[data_len];

        for (int i = 0; i < Get_data.length; i++) {
            for (int j = 0; j < 64; j++) {
                try {
                    byte_Combine[i*64 + j] = Get_data[i][j];
                }catch(Exception e){
                    e.printStackTrace();
                    break;
                }
            }
        }

        return byte_Combine;
    }

    public static byte[][] SplitMutiple(byte[] Get_data) {

        // Integer division: bytes past the last full 64-byte chunk are not copied. For example,
        // 130 bytes give two chunks and lose 2 bytes.
        int Qty = Get_data.length / 64;
        byte[][] Result_byte = new byte[Qty][64];

        for(int i = 0 ; i < Qty ; i++){
            for (int j = 0; j < 64; j++) {
                Result_byte[i][j] = Get_data[i*64 + j];
            }
        }

        return Result_byte;
    }

}
