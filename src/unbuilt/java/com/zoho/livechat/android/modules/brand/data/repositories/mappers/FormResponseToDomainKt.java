/*
 * Converts a remote form response into the domain Form, returning null when the response is
 * missing or has neither a form type nor messages. The prefill type comes from a raw JSON element,
 * the form type is either forced to Traditional or parsed from its string, and messages go through
 * a JSON round trip into domain message objects.
 */
package com.zoho.livechat.android.modules.brand.data.repositories.mappers;

import utils.GsonUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.zoho.livechat.android.modules.brand.data.remote.entities.FormResponse;
import com.zoho.livechat.android.modules.common.domain.entities.Form;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

public abstract class FormResponseToDomainKt {
    public static final Form mapFormResponseToDomain(FormResponse formResponse, Gson gson, boolean useTraditionalType) {
        List list;
        Form.FieldsPrefillType fieldsPrefillType;
        // gson is checked before the response, so a null gson throws even when formResponse is
        // null.
        Objects.requireNonNull(gson, "gson");
        // A response with messages but no form type gets past this check; only when both are null
        // is the result null.
        if (formResponse == null || (formResponse.getFormType() == null && formResponse.getMessages() == null)) {
            return null;
        }
        String displayName = formResponse.getDisplayName();
        JsonElement fieldsPrefillTypeJson = formResponse.getFieldsPrefillType();
        if (fieldsPrefillTypeJson != null) {
            fieldsPrefillType = (Form.FieldsPrefillType) GsonUtils.fromJsonElement(gson, fieldsPrefillTypeJson, Form.FieldsPrefillType.class);
        } else {
            fieldsPrefillType = null;
        }
        // With useTraditionalType true, formType is never read, so a response holding only
        // messages still maps to Traditional.
        Form.Type type = useTraditionalType ? Form.Type.Traditional : (Form.Type) GsonUtils.fromJson(gson, formResponse.getFormType(), Form.Type.class);
        List<FormResponse.Message> messages = formResponse.getMessages();
        if (messages != null) {
            // Response and domain messages are different classes, so the list is written to JSON
            // and read back, and Gson copies fields by matching names.
            String json = gson.toJson(messages);
            // The anonymous TypeToken subclass keeps the generic list type that erasure would
            // otherwise lose at runtime.
            Type messageListType = new TypeToken<List<? extends Form.Message>>() {
            }.getType();
            list = (List) GsonUtils.fromJsonWithType(gson, json, messageListType);
        } else {
            list = null;
        }
        return new Form(displayName, fieldsPrefillType, type, list, formResponse.getTitle());
    }
}
