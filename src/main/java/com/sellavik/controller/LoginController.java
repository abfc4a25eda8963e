/*
 * Maps the root path to the "dashboard" view name.
 */
package com.sellavik.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class LoginController {

    @GetMapping("/")
    public String list() {
            return "dashboard";
    }

}
