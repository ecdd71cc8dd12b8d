/*
 * Answers every GET with an HTTP redirect to the external getting-started guide, with a from
 * parameter added to the URL; other HTTP methods keep HttpServlet's default handling.
 */
package com.norvonex.bitbucket.graphs.marketplace.startup;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GettingStartedServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.sendRedirect("https://docs.vendor.example/display/GraphsGuide/Getting+Started?from=add-on-getting-started");
    }
}
