/*
 * Carries the fields of a new account registration, which HttpRegister.register turns into a JSON
 * body with Gson. The constructor sets every field and there are no getters or setters, so the
 * values can only be given at construction.
 */
package com.dravator.softportals.http.dtos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A new subscriber account, registered with a student's PIN
 */
public class RegisterUserDto {

    @Expose
    private String pin;
    @Expose
    private String phoneNumber;
    @Expose
    private String email;
    @Expose
    private String password;
    @Expose
    private String confirmPassword;
    @Expose
    @SerializedName("TitleID")
    private int titleId;
    @Expose
    private String firstName;
    @Expose
    private String lastName;
    @Expose
    private String middleName;

    public RegisterUserDto(String pin, String phoneNumber, String email, String password, String confirmPassword,
                           int titleId, String firstName, String lastName, String middleName) {
        this.pin = pin;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.titleId = titleId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
    }

}
