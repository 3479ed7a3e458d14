<?xml version="1.0" encoding="UTF-8"?>
<!-- Error page: messages of the failed action, container error data and exceptions. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/">
    <xsl:variable name="title">
      <xsl:call-template name="label"><xsl:with-param name="id" select="'title.error'"/></xsl:call-template>
    </xsl:variable>
    <html>
      <xsl:call-template name="head">
        <xsl:with-param name="title" select="$title"/>
      </xsl:call-template>
      <body>
        <xsl:call-template name="menu"/>
        <h1><xsl:value-of select="$title"/></h1>
        <xsl:call-template name="messages"/>
        <table>
          <xsl:call-template name="row"><xsl:with-param name="id" select="'label.httpErrorCode'"/><xsl:with-param name="value" select="/*/http-error-code"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="id" select="'label.servletMessage'"/><xsl:with-param name="value" select="/*/servlet-message"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="id" select="'label.requestUrl'"/><xsl:with-param name="value" select="/*/request-URL"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="id" select="'label.servletName'"/><xsl:with-param name="value" select="/*/servlet-name"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="id" select="'label.user'"/><xsl:with-param name="value" select="/*/user-login-name"/></xsl:call-template>
          <xsl:call-template name="row"><xsl:with-param name="id" select="'label.time'"/><xsl:with-param name="value" select="/*/timestamp"/></xsl:call-template>
        </table>
        <xsl:apply-templates select="/*/error/exception"/>
        <xsl:if test="string(/*/r3fu-call) != ''">
          <h2><xsl:call-template name="label"><xsl:with-param name="id" select="'label.functionCall'"/></xsl:call-template></h2>
          <pre><xsl:value-of select="/*/r3fu-call"/></pre>
        </xsl:if>
      </body>
    </html>
  </xsl:template>

  <xsl:template name="row">
    <xsl:param name="id"/>
    <xsl:param name="value"/>
    <xsl:if test="string($value) != ''">
      <tr>
        <td><xsl:call-template name="label"><xsl:with-param name="id" select="$id"/></xsl:call-template></td>
        <td><xsl:value-of select="$value"/></td>
      </tr>
    </xsl:if>
  </xsl:template>

  <!-- an exception with its stack trace; causes are nested inside -->
  <xsl:template match="exception">
    <h2>
      <xsl:call-template name="label"><xsl:with-param name="id" select="'label.exception'"/></xsl:call-template>
      <xsl:text>: </xsl:text>
      <xsl:value-of select="exception-class"/>
    </h2>
    <p><xsl:value-of select="exception-message"/></p>
    <pre>
      <xsl:for-each select="exception-stack-trace/stack-trace-element">
        <xsl:value-of select="concat('at ', @className, '.', @methodName, '(', @fileName, ':', @lineNumber, ')')"/>
        <xsl:text>&#10;</xsl:text>
      </xsl:for-each>
    </pre>
    <xsl:apply-templates select="exception"/>
  </xsl:template>

</xsl:stylesheet>
