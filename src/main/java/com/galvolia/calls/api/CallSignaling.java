/*
 * Parses incoming signaling messages as JSON and routes them to a CallSession by their type field:
 * candidate, remove-candidates, answer or offer. An offer is set as the remote description and
 * then answered through requestOffer, while an answer is only set. Helpers report call status to
 * Galvolia and put JSON fields without checked exceptions.
 */
package com.galvolia.calls.api;

import com.galvolia.api.Galvolia;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public final class CallSignaling {

    /**
     * A JSONException, whether from malformed text or a missing sdp, candidates, id, label or
     * candidate field, drops the message without further effect.
     */
    public static void handleSignal(String message, CallSession session) {
        try {
            JSONObject json = new JSONObject(message);
            // optString gives an empty string for a missing type, which matches no branch, so such
            // messages and unknown types are ignored.
            String type = json.optString("type");

            if (type.equals("candidate")) {
                IceCandidate candidate = parseIceCandidate(json);
                session.addRemoteCandidate(candidate);
            } else if (type.equals("remove-candidates")) {
                JSONArray candidateJsonArray = json.getJSONArray("candidates");
                IceCandidate[] candidates = new IceCandidate[candidateJsonArray.length()];
                for (int i = 0; i < candidateJsonArray.length(); i++) {
                    candidates[i] = parseIceCandidate(candidateJsonArray.getJSONObject(i));
                }
                // The array is parsed fully before removal, so one bad entry aborts the whole
                // removal through the catch below.
                session.peer.removeRemoteCandidates(candidates);
            } else if (type.equals("answer")) {
                SessionDescription remoteSdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));
                session.setRemoteDescription(remoteSdp);
            } else if (type.equals("offer")) {
                SessionDescription remoteSdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp"));
                session.setRemoteDescription(remoteSdp);
                session.requestOffer();
            }
        } catch (JSONException je) {

        }
    }

    static void reportCallStatus(JSONObject jsonObject) {
        Galvolia.setCallStatus(8, jsonObject.toString());
    }

    static void putJson(JSONObject jsonObject, String fieldName, Object value) {
        try {
            jsonObject.put(fieldName, value);
        } catch (JSONException ke) {
            // Wraps the checked JSONException so callers need no try block.
            throw new RuntimeException(ke);
        }
    }

    /**
     * Maps id to the media stream id, label to the m-line index and candidate to the candidate SDP
     * line; a missing field throws JSONException.
     */
    private static IceCandidate parseIceCandidate(JSONObject jsonObject) throws JSONException {
        return new IceCandidate(jsonObject.getString("id"), jsonObject.getInt("label"),
                jsonObject.getString("candidate"));
    }
}
