/*
 * Stores the store's product and purchase lists as JSON arrays in the app's private files
 * directory, and reads service settings from a JSON config file there. Every read and write passes
 * the bytes through CipherUtils with a password built from the device id plus the bundle id. The
 * add methods read the file, drop any entry with the same id, append the new one and rewrite the
 * file. The get methods read the file and then write the same list back, so a missing file ends up
 * created. Every failure is printed and swallowed, so callers see an empty list, null or false
 * rather than an exception.
 */
package android.com.elredor.service.store.util;

import android.com.elredor.service.store.StoreProduct;
import android.com.elredor.service.store.StorePurchase;
import android.content.Context;

import com.elredor.core.framework.SystemInfo;
import com.elredor.core.util.CipherUtils;
import com.elredor.core.util.InputStreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalConfigHelper
{
   /**
    * All three files are resolved against context.getFilesDir(). The config file holds one JSON
    * object that is only read here, while the products and purchases files each hold a single
    * ciphered JSON array that is rewritten whole on every save.
    */
   private static final String CONFIG_FILE_NAME = "com.elredor.service.store.config";
   private static final String PRODUCTS_FILE_NAME = "com.elredor.service.store.products";
   private static final String PURCHASES_FILE_NAME = "com.elredor.service.store.purchases";
   private static final String URL_KEY = "url";
   private static final String DEBUG_KEY = "debug";
   private static final String REMOTE_KEY = "remote";
   
   
   /**
    * Inserts or replaces one purchase, keyed case-insensitively on transactionId, by running a
    * full read-modify-write of the purchases file.
    */
   public static void addStorePurchase(Context context, StorePurchase purchase)
   {
      try
      {
         // Every method builds this password the same way, so the expression must stay identical
         // everywhere for a file written by one method to be deciphered by another.
         String password = SystemInfo.getDeviceId(context) + SystemInfo.getBundleId(context);
         File file = new File(context.getFilesDir().getAbsolutePath(), PURCHASES_FILE_NAME);
         
         boolean result = true;
         
         // If createNewFile returns false, the whole read-modify-write is skipped and the purchase
         // is silently not stored.
         if(file.exists() == false)
            result = file.createNewFile();
         
         if(result)
         {
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] data = InputStreamUtils.loadDataFromInputStream(fileInputStream);
            
            
            ArrayList<StorePurchase> purchases = new ArrayList<StorePurchase>();
            
            // A freshly created file has zero bytes, so deciphering is skipped and the list starts
            // empty instead of failing to parse.
            if(data != null && data.length > 0)
            {
               // Decipher the file contents into a JSON array
               JSONArray jsonArray = new JSONArray(new String(CipherUtils.decipher(password, data), "UTF8"));
               purchases = StorePurchase.fromJSONArray(jsonArray);
               Iterator<StorePurchase> iterator = purchases.iterator();
               
               // Removal goes through the iterator so the list can shrink while it is traversed.
               // For example, with stored ids "A1" and "b2", adding "a1" removes "A1" and leaves
               // ["b2"].
               while(iterator.hasNext())
               {
                  StorePurchase storePurchase = iterator.next();
                  
                  if(storePurchase.transactionId.equalsIgnoreCase(purchase.transactionId))
                     iterator.remove();
               }
            }
            
            // The new purchase is always appended, so a replaced entry moves to the end. In the
            // example above the result is ["b2", "a1"].
            purchases.add(purchase);
            
            // Write the ciphered list back to the file
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(CipherUtils.cipher(password, StorePurchase.toJSONArray(purchases).toString().getBytes()));
            fileOutputStream.close();
         }
      }
      catch (JSONException e)
      {
         // Errors are only printed, and the caller gets no signal that the purchase was not saved.
         e.printStackTrace();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }     
   }
   
   /**
    * Returns the stored purchases, or an empty list when the file is missing, empty or cannot be
    * deciphered or parsed.
    */
   public static ArrayList<StorePurchase> getStorePurchases(Context context)
   {
      ArrayList<StorePurchase> purchases = new ArrayList<StorePurchase>();
      
      try
      {
         String password = SystemInfo.getDeviceId(context) + SystemInfo.getBundleId(context);
         File file = new File(context.getFilesDir().getAbsolutePath(), PURCHASES_FILE_NAME);
         
         boolean result = true;
         
         if(file.exists() == false)
            result = file.createNewFile();
         
         if(result)
         {
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] data = InputStreamUtils.loadDataFromInputStream(fileInputStream);
            
            if(data != null && data.length > 0)
            {
               // Decipher the file contents into a JSON array
               JSONArray jsonArray = new JSONArray(new String(CipherUtils.decipher(password, data), "UTF8"));
               // The list is replaced only after parsing succeeds, so a parse failure jumps to the
               // catch and the initial empty list is returned.
               purchases = StorePurchase.fromJSONArray(jsonArray);
            }
            
            // Write the ciphered list back to the file
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // Even a plain read rewrites the file, so a missing or empty file ends up holding a
            // ciphered empty JSON array.
            fileOutputStream.write(CipherUtils.cipher(password, StorePurchase.toJSONArray(purchases).toString().getBytes()));
            fileOutputStream.close();
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      return purchases;
   }
   
   /**
    * Same read-and-rewrite flow as getStorePurchases, but on the products file with StoreProduct
    * serialization.
    */
   public static ArrayList<StoreProduct> getStoreProducts(Context context)
   {
      ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();
      
      try
      {
         String password = SystemInfo.getDeviceId(context) + SystemInfo.getBundleId(context);
         File file = new File(context.getFilesDir().getAbsolutePath(), PRODUCTS_FILE_NAME);
         
         boolean result = true;
         
         if(file.exists() == false)
            result = file.createNewFile();
         
         if(result)
         {
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] data = InputStreamUtils.loadDataFromInputStream(fileInputStream);
            
            if(data != null && data.length > 0)
            {
               // Decipher the file contents into a JSON array
               JSONArray jsonArray = new JSONArray(new String(CipherUtils.decipher(password, data), "UTF8"));
               products = StoreProduct.fromJSONArray(jsonArray);
            }
            
            // Write the ciphered list back to the file
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(CipherUtils.cipher(password, StoreProduct.toJSONArray(products).toString().getBytes()));
            fileOutputStream.close();
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      return products;
   }
   
   /**
    * Overwrites the purchases file with exactly the given list, with no merge against what was
    * stored. FileOutputStream creates the file if it does not exist.
    */
   public static void saveStorePurchases(Context context, ArrayList<StorePurchase> purchases)
   {
      try
      {
         JSONArray jsonArray = StorePurchase.toJSONArray(purchases);
         String password = SystemInfo.getDeviceId(context) + SystemInfo.getBundleId(context);
         File file = new File(context.getFilesDir().getAbsolutePath(), PURCHASES_FILE_NAME);
         FileOutputStream fileOutputStream = new FileOutputStream(file);
         fileOutputStream.write(CipherUtils.cipher(password, jsonArray.toString().getBytes()));
         fileOutputStream.close();
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Inserts or replaces one product, keyed case-insensitively on productId, using the same
    * read-modify-write as addStorePurchase.
    */
   public static void addStoreProduct(Context context, StoreProduct product)
   {
      try
      {
         String password = SystemInfo.getDeviceId(context) + SystemInfo.getBundleId(context);
         File file = new File(context.getFilesDir().getAbsolutePath(), PRODUCTS_FILE_NAME);
         
         boolean result = true;
         
         if(file.exists() == false)
            result = file.createNewFile();
         
         if(result)
         {
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] data = InputStreamUtils.loadDataFromInputStream(fileInputStream);
            
            ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();
            
            if(data != null && data.length > 0)
            {
               // Decipher the file contents into a JSON array
               JSONArray jsonArray = new JSONArray(new String(CipherUtils.decipher(password, data), "UTF8"));
               products = StoreProduct.fromJSONArray(jsonArray);
               
               Iterator<StoreProduct> iterator = products.iterator();
               
               while(iterator.hasNext())
               {
                  StoreProduct storeProduct = iterator.next();
                  
                  // For example, with stored ids "gold" and "Silver", adding "SILVER" removes
                  // "Silver", and the new product is then appended after "gold".
                  if(storeProduct.productId.equalsIgnoreCase(product.productId))
                     iterator.remove();
               }
            }
            
            products.add(product);
            
            // Write the ciphered list back to the file
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(CipherUtils.cipher(password, StoreProduct.toJSONArray(products).toString().getBytes()));
            fileOutputStream.close();
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Replaces the products file contents with the given list as a whole, with no merge.
    */
   public static void saveStoreProducts(Context context, ArrayList<StoreProduct> products)
   {
      try
      {
         JSONArray jsonArray = StoreProduct.toJSONArray(products);
         String password = SystemInfo.getDeviceId(context) + SystemInfo.getBundleId(context);
         File file = new File(context.getFilesDir().getAbsolutePath(), PRODUCTS_FILE_NAME);
         FileOutputStream fileOutputStream = new FileOutputStream(file);
         fileOutputStream.write(CipherUtils.cipher(password, jsonArray.toString().getBytes()));
         fileOutputStream.close();
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Returns the "url" entry of the config file, or null when the file is absent
    * (FileNotFoundException is caught), cannot be deciphered, or lacks the key (getString throws).
    * Unlike the list files, the config file is never created here.
    */
   public static String getServiceUrl(Context context)
   {
      String url = null;
      
      try
      {
         File file = new File(context.getFilesDir().getAbsolutePath(), CONFIG_FILE_NAME);
         FileInputStream fileInputStream = new FileInputStream(file);
         byte[] data = InputStreamUtils.loadDataFromInputStream(fileInputStream);
         String password = SystemInfo.getDeviceId(context) + SystemInfo.getBundleId(context);
         
         data = CipherUtils.decipher(password, data);
         String dataString = new String(data);
         
         JSONObject jsonObject = new JSONObject(dataString);
         url = jsonObject.getString(URL_KEY);
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      return url;
   }
   
   public static boolean isServiceRemote(Context context)
   {
      boolean remote = false;
      
      try
      {
         File file = new File(context.getFilesDir().getAbsolutePath(), CONFIG_FILE_NAME);
         FileInputStream fileInputStream = new FileInputStream(file);
         byte[] data = InputStreamUtils.loadDataFromInputStream(fileInputStream);
         String password = SystemInfo.getDeviceId(context) + SystemInfo.getBundleId(context);
         
         data = CipherUtils.decipher(password, data);
         String dataString = new String(data);
         
         JSONObject jsonObject = new JSONObject(dataString);
         // optBoolean yields false when the key is missing, and any read or parse failure also
         // leaves the result false.
         remote = jsonObject.optBoolean(REMOTE_KEY, false);
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      return remote;
   }
   
   /**
    * Reads the "debug" flag the same way isServiceRemote reads "remote", with false as the result
    * on any failure.
    */
   public static boolean isServiceDebug(Context context)
   {
      boolean debug = false;
      
      try
      {
         File file = new File(context.getFilesDir().getAbsolutePath(), CONFIG_FILE_NAME);
         FileInputStream fileInputStream = new FileInputStream(file);
         byte[] data = InputStreamUtils.loadDataFromInputStream(fileInputStream);
         String password = SystemInfo.getDeviceId(context) + SystemInfo.getBundleId(context);
         
         data = CipherUtils.decipher(password, data);
         String dataString = new String(data);
         
         JSONObject jsonObject = new JSONObject(dataString);
         debug = jsonObject.optBoolean(DEBUG_KEY, false);
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      return debug;
   }
}
