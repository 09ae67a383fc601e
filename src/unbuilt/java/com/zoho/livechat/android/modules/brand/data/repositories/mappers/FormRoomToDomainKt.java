/*
 * Converts a cached form row into the domain Form, decoding the JSON strings the row stores.
 * Unlike the response mapper, it rejects a null entity and never returns null. The brand status
 * decides whether the stored form type is parsed or replaced by Traditional.
 */
package com.zoho.livechat.android.modules.brand.data.repositories.mappers;

import utils.GsonUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zoho.livechat.android.modules.brand.data.local.entities.FormEntity;
import com.zoho.livechat.android.modules.common.domain.entities.Form;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import appstatusmappers.AppStatusMapper;
import appstatus.AppStatus;

public abstract class FormRoomToDomainKt {
    public static final Form mapFormEntityToDomain(FormEntity formEntity, Gson gson) {
        List list;
        Form.FieldsPrefillType fieldsPrefillType;
        // Both arguments are checked first, so a null entity throws instead of giving null.
        Objects.requireNonNull(formEntity, "formEntity");
        Objects.requireNonNull(gson, "gson");
        String displayName = formEntity.getDisplayName();
        String fieldsPrefillTypeValue = formEntity.getFieldsPrefillType();
        Form.Type type;
        if (fieldsPrefillTypeValue != null) {
            // The row stores the prefill type as a JSON string, so fromJson is used here, where
            // the response mapper reads a JsonElement.
            fieldsPrefillType = (Form.FieldsPrefillType) GsonUtils.fromJson(gson, fieldsPrefillTypeValue, Form.FieldsPrefillType.class);
        } else {
            fieldsPrefillType = null;
        }
        // Only a brand status equal to the call-online or call-offline string forces Traditional
        // without reading formType; any other status, null included, parses the stored form type.
        if (!Objects.equals(formEntity.getBrandStatusType(), AppStatusMapper.toStatusString(AppStatus.CallOnline)) && !Objects.equals(formEntity.getBrandStatusType(), AppStatusMapper.toStatusString(AppStatus.CallOffline))) {
            type = (Form.Type) GsonUtils.fromJson(gson, formEntity.getFormType(), Form.Type.class);
        } else {
            type = Form.Type.Traditional;
        }
        String messages = formEntity.getMessages();
        // The column already holds serialized JSON, so it is parsed once, with no round trip
        // through Java objects.
        if (messages != null) {
            Type messageListType = new TypeToken<List<? extends Form.Message>>() {
            }.getType();
            list = (List) GsonUtils.fromJsonWithType(gson, messages, messageListType);
        } else {
            list = null;
        }
        return new Form(displayName, fieldsPrefillType, type, list, formEntity.getTitle());
    }
}
