<?xml version="1.0" encoding="UTF-8"?>
<!-- Navigation page: headline, structure tree and the content of the selected node. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:include href="common.xsl"/>
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:variable name="struc" select="/*/navigation/structure"/>
  <xsl:variable name="cont" select="/*/content[1]"/>
  <!-- structure part of every tree and navigation link -->
  <xsl:variable name="sq" select="concat('_SCLASS=', $struc/@class, '&amp;_SLOIO=', $struc/@loio)"/>
  <!-- structure and selected node -->
  <xsl:variable name="nq" select="concat($sq, '&amp;_SEQNUM=', $cont/@seqNum)"/>
  <!-- content object -->
  <xsl:variable name="cq" select="concat('_CLASS=', $cont/@class, '&amp;_LOIO=', $cont/@loio)"/>

  <xsl:template match="/">
    <html>
      <xsl:call-template name="head">
        <xsl:with-param name="title">
          <xsl:choose>
            <xsl:when test="string(/*/navigation/headline/@text) != ''"><xsl:value-of select="/*/navigation/headline/@text"/></xsl:when>
            <xsl:otherwise><xsl:call-template name="label"><xsl:with-param name="id" select="'title.navigation'"/></xsl:call-template></xsl:otherwise>
          </xsl:choose>
        </xsl:with-param>
        <xsl:with-param name="css" select="string(/*/retainedCSS)"/>
      </xsl:call-template>
      <body>
        <xsl:if test="not(/*/@hideBanner = 'yes')">
          <xsl:call-template name="menu"/>
          <h1><xsl:value-of select="/*/navigation/headline/@text"/></h1>
        </xsl:if>
        <xsl:call-template name="messages"/>

        <xsl:if test="string($struc/@loio) != ''">
          <p>
            <xsl:choose>
              <xsl:when test="/*/@hideTree = 'yes'">
                <a href="contentShow.sap?{$nq}&amp;_HIDETREE=no"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.showTree'"/></xsl:call-template></a>
              </xsl:when>
              <xsl:otherwise>
                <a href="contentShow.sap?{$nq}&amp;_HIDETREE=yes"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.hideTree'"/></xsl:call-template></a>
                <xsl:text> | </xsl:text>
                <a href="navTreeOpenAll.sap?{$nq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.openAll'"/></xsl:call-template></a>
                <xsl:text> | </xsl:text>
                <a href="navTreeCloseAll.sap?{$nq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.closeAll'"/></xsl:call-template></a>
              </xsl:otherwise>
            </xsl:choose>
          </p>
          <xsl:if test="not(/*/@hideTree = 'yes') and /*/navigation/tree/item">
            <ul>
              <xsl:apply-templates select="/*/navigation/tree/item"/>
            </ul>
          </xsl:if>
        </xsl:if>

        <xsl:if test="string($cont/@loio) != ''">
          <p>
            <xsl:if test="string($struc/@loio) != ''">
              <a href="previous.sap?{$nq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.previous'"/></xsl:call-template></a>
              <xsl:text> | </xsl:text>
              <a href="next.sap?{$nq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.next'"/></xsl:call-template></a>
              <xsl:text> | </xsl:text>
            </xsl:if>
            <a href="sync.sap?{$cq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.sync'"/></xsl:call-template></a>
            <xsl:text> | </xsl:text>
            <a href="showAttributes.sap?{$cq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.attributes'"/></xsl:call-template></a>
            <xsl:text> | </xsl:text>
            <a href="content_get.sap?{$cq}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.contentOnly'"/></xsl:call-template></a>
            <xsl:if test="/*/@notesAvailable = 'yes'">
              <xsl:text> | </xsl:text>
              <xsl:choose>
                <xsl:when test="/*/@showNote = 'yes'">
                  <a href="contentShow.sap?{$nq}&amp;SHOWNOTE=no"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.hideNote'"/></xsl:call-template></a>
                </xsl:when>
                <xsl:otherwise>
                  <a href="contentShow.sap?{$nq}&amp;SHOWNOTE=yes"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.showNote'"/></xsl:call-template></a>
                </xsl:otherwise>
              </xsl:choose>
            </xsl:if>
          </p>
        </xsl:if>

        <hr/>
        <xsl:if test="/*/noHtmlContent/@noHtmlContent = 'yes'">
          <p>
            <a href="{/*/noHtmlContent/@url}"><xsl:call-template name="label"><xsl:with-param name="id" select="'label.noHtmlContent'"/></xsl:call-template></a>
          </p>
        </xsl:if>
        <xsl:if test="/*/kwWebDirectory/@isDirectory = 'yes'">
          <table border="1">
            <tr>
              <xsl:for-each select="/*/kwWebDirectory/propertyHeaders/header">
                <th><xsl:value-of select="."/></th>
              </xsl:for-each>
            </tr>
            <xsl:for-each select="/*/kwWebDirectory/dirItems/dirItem">
              <xsl:variable name="iq" select="concat('_CLASS=', @class, '&amp;_LOIO=', @id)"/>
              <tr>
                <xsl:for-each select="property">
                  <td>
                    <xsl:choose>
                      <xsl:when test="@containsTitle = 'yes'">
                        <a href="content_get.sap?{$iq}">
                          <xsl:choose>
                            <xsl:when test="../@alreadyRead = 'yes'"><xsl:value-of select="."/></xsl:when>
                            <xsl:otherwise><strong><xsl:value-of select="."/></strong></xsl:otherwise>
                          </xsl:choose>
                        </a>
                      </xsl:when>
                      <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
                    </xsl:choose>
                  </td>
                </xsl:for-each>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:if>
        <xsl:value-of select="/*/content[2]" disable-output-escaping="yes"/>
      </body>
    </html>
  </xsl:template>

  <!-- One tree entry: open/close link for nodes with children, the entry text links to its content
       (or, for a structure link, to that structure). -->
  <xsl:template match="item">
    <li>
      <xsl:if test="@type = 'navigation'">
        <xsl:choose>
          <xsl:when test="@status = 'open'">
            <a href="navTreeClose.sap?{$sq}&amp;_SEQNUM={@seqnumber}">[-]</a>
          </xsl:when>
          <xsl:otherwise>
            <a href="navTreeOpen.sap?{$sq}&amp;_SEQNUM={@seqnumber}">[+]</a>
          </xsl:otherwise>
        </xsl:choose>
        <xsl:text> </xsl:text>
      </xsl:if>
      <xsl:variable name="href">
        <xsl:choose>
          <xsl:when test="@type = 'navigation_link'">
            <xsl:value-of select="concat('newNavigation.sap?_SCLASS=', @class, '&amp;_SLOIO=', @id)"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:value-of select="concat('contentShow.sap?', $sq, '&amp;_SEQNUM=', @seqnumber, '&amp;_CLASS=', @class, '&amp;_LOIO=', @id)"/>
          </xsl:otherwise>
        </xsl:choose>
      </xsl:variable>
      <a href="{$href}">
        <xsl:choose>
          <xsl:when test="@selected = 'yes'"><strong><xsl:value-of select="@text"/></strong></xsl:when>
          <xsl:otherwise><xsl:value-of select="@text"/></xsl:otherwise>
        </xsl:choose>
      </a>
      <xsl:if test="item">
        <ul>
          <xsl:apply-templates select="item"/>
        </ul>
      </xsl:if>
    </li>
  </xsl:template>

</xsl:stylesheet>
