/*
 * Sends a message on a given path to every connected Wearable node through Google Play services.
 * sendSync blocks on each API call and reports whether every send succeeded. sendAsync runs
 * sendSync on an AsyncTask and passes the result to an optional listener on the UI thread.
 */
package com.seltaren.universal.util;

import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.HashSet;

public class HandheldWearableCommUtil {

    public interface MessageSentListener {
        void onMessageSent(boolean success);
    }

    /**
     * The await calls inside sendSync block, so this wrapper moves them off the calling thread.
     */
    public static void sendAsync(final GoogleApiClient apiClient, final String path, final byte[] data, final MessageSentListener listener) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return sendSync(apiClient, path, data);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(listener != null)
                    listener.onMessageSent(result);
            }
        }.execute();
    }
    
    public static boolean sendSync(GoogleApiClient apiClient, String path, byte[] data) {
        // Node ids are collected into a set, so each node receives the message once even if it is
        // listed twice.
        HashSet <String> results = new HashSet<String>();

        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient).await();
        for (Node node : nodes.getNodes()){
            results.add(node.getId());
        }

        boolean allSent = true;
        for(String node : results)
        {
            MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(apiClient, node, path, data).await();
            // One failed send makes the result false, but the remaining nodes are still tried.
            // With no connected nodes, the loop is skipped and true is returned.
            allSent = result.getStatus().isSuccess() ? allSent : false;
        }
        return allSent;
    }
}
